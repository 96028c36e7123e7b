/*
 * Room-backed EventDao that wraps each operation in a Callable and passes it to
 * CoroutinesRoom.execute along with the caller's continuation. The two writes pass true for
 * inTransaction and reuse the insertion adapter and delete statement built once in the
 * constructor. The count builds a new pooled query on every call.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.database;

import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class EventDaoImpl implements EventDao {
    /**
     * These fields are public so that the Callables in this package can reach the database, the
     * adapter and the statement.
     */
    public final HealthCheckDatabase_Impl database;
    public final EventInsertionAdapter insertionAdapter;
    public final DeleteEventsStatement deleteStatement;

    public EventDaoImpl(HealthCheckDatabase_Impl healthCheckDatabase_Impl) {
        this.database              = healthCheckDatabase_Impl;
        this.insertionAdapter      = new EventInsertionAdapter(healthCheckDatabase_Impl);
        this.deleteStatement       = new DeleteEventsStatement(healthCheckDatabase_Impl);
    }

    @Override
    public final Object insert(Event event, Continuation<? super Unit> addEventContinuation) {
        return CoroutinesRoom.execute(this.database, true, new InsertEventCallable(this, event), addEventContinuation);
    }

    @Override
    public final Object deleteOlderEvents(long timestamp, int type, Continuation<? super Unit> deleteOutdatedContinuation) {
        return CoroutinesRoom.execute(this.database, true, new DeleteOlderEventsCallable(this, timestamp, type), deleteOutdatedContinuation);
    }

    @Override
    public final Object countByType(int type, Continuation<? super Integer> countByTypeContinuation) {
        // Takes a query from Room's pool with one argument slot; CountEventsCallable releases it
        // after running.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM events WHERE type=?", 1);
        acquire.bindLong(1, (long) type);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        // false marks the count as a read run outside a transaction.
        return CoroutinesRoom.execute(this.database, false, signal, new CountEventsCallable(this, acquire), countByTypeContinuation);
    }
}
