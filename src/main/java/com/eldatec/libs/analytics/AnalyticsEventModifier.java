/*
 * Callback that receives an event's name and its parameter map to edit in place.
 */
package com.eldatec.libs.analytics;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface AnalyticsEventModifier {
    void editParameters(@NotNull String eventName, @NotNull Map<String, String> map);
}
