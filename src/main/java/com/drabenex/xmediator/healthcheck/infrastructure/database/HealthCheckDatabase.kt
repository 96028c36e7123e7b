/*
 * Room database with a single Event table at schema version 1; the companion slot holds the one
 * instance that HealthCheckStarter builds.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [Event::class],
    version = 1,
    exportSchema = false
)
internal abstract class HealthCheckDatabase : RoomDatabase() {
    abstract fun eventDao(): EventDao

    internal companion object {
        internal var instance: HealthCheckDatabase? = null
    }
}
