/*
 * Contract for an analytics backend: sessions start and end with a Context, events are sent by
 * name with optional parameters, a string list and a timestamp, and identifier values and screens
 * are tracked.
 */
package com.eldatec.libs.analytics;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface AnalyticsProvider {
    void endSession(@NotNull Context context);

    void sendEvent(@NotNull String eventName);

    void sendEvent(@NotNull String eventName, @NotNull Map<String, String> map);

    void sendEvent(@NotNull String eventName, @NotNull Map<String, String> map, @NotNull List<String> list);

    void sendEvent(@NotNull String eventName, @NotNull Map<String, String> map, @NotNull List<String> list, long timestamp);

    void setValueForIdentifier(@NotNull String identifier, @NotNull String value);

    void startSession(@NotNull Context context);

    void trackScreen(@NotNull String screenName);
}
