/*
 * Suspending-style contract for the events table. Each method takes a Kotlin Continuation and
 * returns an Object, either the result or a suspension marker.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.database;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface EventDao {
    Object insert(Event event, Continuation<? super Unit> addEventContinuation);

    Object deleteOlderEvents(long timestamp, int type, Continuation<? super Unit> deleteOutdatedContinuation);

    Object countByType(int type, Continuation<? super Integer> countByTypeContinuation);
}
