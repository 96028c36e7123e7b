package com.drabenex.xmediator.healthcheck.infrastructure.database;

/**
 * Health-check row holding a type code and a timestamp. extra_data has no field and is always
 * written as null.
 */
public final class Event {
    public final long id;
    public final int type;
    public final long timestamp;

    public Event(int type, long timestamp) {
        // 0 lets the database assign the id on insert
        this.id        = 0;
        this.type      = type;
        this.timestamp = timestamp;
    }
}
