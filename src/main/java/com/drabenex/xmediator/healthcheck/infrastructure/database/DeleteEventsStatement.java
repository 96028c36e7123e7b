/*
 * Pooled delete statement that removes every events row of one type that is older than a cutoff.
 * Parameter 1 is the timestamp and parameter 2 the type, as DeleteOlderEventsCallable binds them.
 * The comparison is strict, so a row whose timestamp equals the cutoff is kept.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.database;

import androidx.room.SharedSQLiteStatement;

public final class DeleteEventsStatement extends SharedSQLiteStatement {
    public DeleteEventsStatement(HealthCheckDatabase_Impl healthCheckDatabase_Impl) {
        super(healthCheckDatabase_Impl);
    }

    public final String createQuery() {
        return "delete from  events \n                        where id IN (\n                            select id from events \n                            where timestamp < ? and type = ?\n                            order by timestamp desc)";
    }
}
