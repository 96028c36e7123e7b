/*
 * Inserts one Event row per call through Room's insertion adapter, binding its fields to four
 * placeholders. INSERT OR ABORT makes a conflicting row fail the insert instead of replacing the
 * existing one.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.database;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class EventInsertionAdapter extends EntityInsertionAdapter<Event> {
    public EventInsertionAdapter(HealthCheckDatabase_Impl healthCheckDatabase_Impl) {
        super(healthCheckDatabase_Impl);
    }

    public final String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so AUTOINCREMENT assigns the next id; any other
        // id is inserted as given.
        return "INSERT OR ABORT INTO `events` (`id`,`type`,`extra_data`,`timestamp`) VALUES (nullif(?, 0),?,?,?)";
    }

    public final void bind(SupportSQLiteStatement supportSQLiteStatement, Event event) {
        supportSQLiteStatement.bindLong(1, event.id);
        supportSQLiteStatement.bindLong(2, (long) event.type);
        // extra_data is always written as NULL because Event has no value for it.
        supportSQLiteStatement.bindNull(3);
        supportSQLiteStatement.bindLong(4, event.timestamp);
    }
}
