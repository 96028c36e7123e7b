package com.drabenex.xmediator.core.domain.tracking;

/**
 * Decides from the event alone; no payload is supplied.
 */
public interface EventFilter {
    /**
     * Returns whether the given event should be tracked.
     */
    boolean shouldTrack(TrackingEvent data);
}
