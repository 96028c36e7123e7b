/*
 * Callback that receives the header map and returns nothing.
 */
package com.beltatia.platform.services.analytics;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface AnalyticsHeaderModifier {
   void editHeader(@NotNull Map<String, String> header);
}
