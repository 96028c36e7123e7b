/* Stand-in for the AppLovin MAX SDK (no registry serves it): the event service keeps each tracked event. */
package com.applovin.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AppLovinEventService {
    private final List<String> trackedEvents = new ArrayList<>();

    public synchronized void trackEvent(String name, Map<String, String> parameters) {
        trackedEvents.add(name + " " + parameters);
    }

    public synchronized List<String> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }
}
