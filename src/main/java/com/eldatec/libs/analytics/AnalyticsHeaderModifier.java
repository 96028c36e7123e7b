/*
 * Callback that receives a header map to add or change entries in place.
 */
package com.eldatec.libs.analytics;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface AnalyticsHeaderModifier {
    void editHeader(@NotNull Map<String, String> map);
}
