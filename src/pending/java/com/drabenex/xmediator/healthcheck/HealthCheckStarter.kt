/*
 * Builds or reuses the shared Room database, wraps it in a repository, and passes that repository
 * to each configured tracker.
 */
package com.drabenex.xmediator.healthcheck

import android.app.Application
import androidx.room.Room
import com.drabenex.xmediator.healthcheck.infrastructure.database.HealthCheckDatabase
import com.drabenex.xmediator.healthcheck.infrastructure.database.HealthCheckRepository

internal class HealthCheckStarter(private val application: Application) {
    suspend fun start() {
        val database = HealthCheckDatabase.instance ?: synchronized(HealthCheckDatabase) {
            Room.databaseBuilder(
                application.applicationContext,
                HealthCheckDatabase::class.java,
                "healthcheck_db"
            )
                .fallbackToDestructiveMigration()
                .build().also { HealthCheckDatabase.instance = it }
        }
        val trackerRepository = HealthCheckRepository(database)
        // track is a suspend call made in sequence, so each tracker finishes its setup before the
        // next one begins.
        HealthCheckConfig.trackers.forEach {
            it.track(trackerRepository)
        }
    }
}
