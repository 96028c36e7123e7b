package com.eldatec.libs.notifications.events;

import java.util.Map;

/**
 * A cataloged analytics event: its parameters as sent.
 */
public interface AnalyticsEvent {
    Map<String, String> getParameters();
}
