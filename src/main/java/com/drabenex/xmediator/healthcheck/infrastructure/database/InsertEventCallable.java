/*
 * Inserts one Event inside a transaction on the DAO's database. It commits only if the adapter's
 * insert returns normally; otherwise endTransaction in the finally block rolls the insert back.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.database;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class InsertEventCallable implements Callable<Unit> {
    public final Event event;
    public final EventDaoImpl dao;

    public InsertEventCallable(EventDaoImpl eventDaoImpl, Event event) {
        this.dao   = eventDaoImpl;
        this.event = event;
    }

    public final Unit call() {
        this.dao.database.beginTransaction();
        try {
            this.dao.insertionAdapter.insert(this.event);
            this.dao.database.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            this.dao.database.endTransaction();
        }
    }
}
