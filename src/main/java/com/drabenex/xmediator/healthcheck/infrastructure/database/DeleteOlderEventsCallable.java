/*
 * Deletes the events of one type that are older than a cutoff, inside a transaction. It borrows
 * the DAO's shared DeleteEventsStatement and returns it to the pool once the transaction code has
 * finished or thrown.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.database;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class DeleteOlderEventsCallable implements Callable<Unit> {
    public final long timestamp;
    public final int type;
    public final EventDaoImpl dao;

    public DeleteOlderEventsCallable(EventDaoImpl eventDaoImpl, long timestamp, int type) {
        this.dao       = eventDaoImpl;
        this.timestamp = timestamp;
        this.type      = type;
    }

    public final Unit call() {
        Unit unit;
        // acquire() hands out the pooled statement; the matching release in the finally block lets
        // the next caller reuse it.
        SupportSQLiteStatement acquire = this.dao.deleteStatement.acquire();
        acquire.bindLong(1, this.timestamp);
        acquire.bindLong(2, (long) this.type);
        try {
            this.dao.database.beginTransaction();
            try {
                // Returns the affected row count, which is not used here.
                acquire.executeUpdateDelete();
                this.dao.database.setTransactionSuccessful();
                unit = Unit.INSTANCE;
                this.dao.database.endTransaction();
            } catch (Throwable th) {
                this.dao.database.endTransaction();
                throw th;
            }
            return unit;
        } finally {
            this.dao.deleteStatement.release(acquire);
        }
    }
}
