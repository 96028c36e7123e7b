/*
 * Base listener whose event-posted and session callbacks do nothing, so subclasses override only
 * what they need.
 */
package com.eldatec.libs.analytics;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AnalyticsListener {
    public void onEventPosted(@NotNull String eventName, @NotNull Map<String, String> map, boolean success) {
    }

    public void onSessionEnded() {
    }

    public void onSessionStarted() {
    }
}
