/*
 * Runs a prepared Room query once, on the calling thread, and returns the first column of the
 * first row as an Integer, as needed for the COUNT(*) query built by EventDaoImpl.countByType. The
 * query is released after the run, so each instance can be used only once.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import java.util.concurrent.Callable;

public final class CountEventsCallable implements Callable<Integer> {
    public final RoomSQLiteQuery query;
    public final EventDaoImpl dao;

    public CountEventsCallable(EventDaoImpl eventDaoImpl, RoomSQLiteQuery roomSQLiteQuery) {
        this.dao   = eventDaoImpl;
        this.query = roomSQLiteQuery;
    }

    public final Integer call() {
        Cursor query       = DBUtil.query(this.dao.database, this.query, false, (CancellationSignal) null);
        try {
            // An empty result gives 0, not null.
            return query.moveToFirst() ? Integer.valueOf(query.getInt(0)) : 0;
        } finally {
            query.close();
            // The cursor is closed and the query returned to Room's pool even if reading the row
            // throws.
            this.query.release();
        }
    }
}
