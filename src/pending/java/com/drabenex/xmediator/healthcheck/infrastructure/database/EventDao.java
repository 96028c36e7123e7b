package com.drabenex.xmediator.healthcheck.infrastructure.database;

/**
 * Each method takes a continuation, so Kotlin callers await it as a suspend function.
 */
public interface EventDao {
    Object insert(Event event, AddEventContinuation addEventContinuation);

    Object deleteOlderEvents(long timestamp, int type, DeleteOutdatedContinuation deleteOutdatedContinuation);

    Object countByType(int type, CountByTypeContinuation countByTypeContinuation);
}
