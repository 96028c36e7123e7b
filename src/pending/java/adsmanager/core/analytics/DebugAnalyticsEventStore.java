/*
 * Keeps a process-wide, bounded in-memory list of DebugAnalyticsEvent records behind one shared
 * instance. Every method synchronizes on that instance. addEvent drops the oldest entry once more
 * than maxEvents are held, and getEvents returns a copy so callers can iterate without holding the
 * lock.
 */
package adsmanager.core.analytics;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class DebugAnalyticsEventStore {

    @NotNull
    public static final Companion Companion = new Companion(null);

    @NotNull
    private static final DebugAnalyticsEventStore shared = new DebugAnalyticsEventStore();

    private final int maxEvents = 1000;

    @NotNull
    private final List<DebugAnalyticsEvent> events = new ArrayList<>();

    private DebugAnalyticsEventStore() {}

    @NotNull
    public static final DebugAnalyticsEventStore getShared() {
        return shared;
    }

    public final synchronized void addEvent(@NotNull DebugAnalyticsEvent event) {
        events.add(event);
        // Each call adds exactly one entry, so removing a single oldest item keeps the size at
        // most 1000; for example, the 1001st event evicts the first.
        if (events.size() > maxEvents) {
            events.remove(0);
        }
    }

    public final synchronized void clearEvents() {
        events.clear();
    }

    @NotNull
    public final synchronized List<DebugAnalyticsEvent> getEvents() {
        return CollectionsKt.toList(events);
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public static void getShared$annotations() {}

        @NotNull
        public final DebugAnalyticsEventStore getShared() {
            return DebugAnalyticsEventStore.shared;
        }

        private Companion() {}
    }
}
