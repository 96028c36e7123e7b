/*
 * Wraps the Event DAO so that every call catches and logs any exception instead of throwing it. A
 * failed insert or delete is dropped, and a failed count returns null.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.database

import android.util.Log

internal class HealthCheckRepository(healthCheckDatabase: HealthCheckDatabase) {

    private val eventDao = healthCheckDatabase.eventDao()

    suspend fun addEvent(event: Event) {
        try {
            eventDao.insert(event)
        } catch (e: Exception) {
            Log.e("HealthTracker", "Error adding event", e)
        }
    }

    /**
     * Null means the query failed, which is different from a count of zero; AnrTracker treats null
     * as 0.
     */
    suspend fun countEventsByType(type: Int): Int? =
        try {
            eventDao.countByType(type)
        } catch (e: Exception) {
            Log.e("HealthTracker", "Error getting event count by type", e)
            null
        }

    suspend fun deleteOutdatedEvents(refDate: Long, ofType: Int) {
        try {
            eventDao.deleteOlderEvents(refDate, ofType)
        } catch (e: Exception) {
            Log.e("HealthTracker", "Error deleting outdated events", e)
        }
    }
}
