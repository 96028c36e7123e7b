/*
 * Base class whose event and session callbacks are all empty, so subclasses override only the ones
 * they need.
 */
package com.beltatia.platform.services.analytics;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AnalyticsListener {
   public void onEventPosted(@NotNull String name, @NotNull Map<String, String> parameters, boolean alsoInTopaz) {
   }

   public void onSessionEnded() {
   }

   public void onSessionStarted() {
   }
}
