/*
 * Records a crash from the previous run as a stored health-check event and publishes the stored
 * crash count as a device property. track launches one coroutine on the IO dispatcher that keeps
 * the repository, purges old events, checks the detector, and then counts and publishes. The
 * repository field is assigned only inside that coroutine, so checkPreviousCrash and
 * reportCrashCount must run after that assignment.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.trackers

import com.drabenex.android.xmediator.device_properties.DevicePropertiesCollector
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.xmediator.core.di.DependencyContainer
import com.drabenex.xmediator.core.domain.core.Clock
import com.drabenex.xmediator.healthcheck.HealthCheckConfig
import com.drabenex.xmediator.healthcheck.domain.HealthCheckTracker
import com.drabenex.xmediator.healthcheck.infrastructure.database.Event
import com.drabenex.xmediator.healthcheck.infrastructure.database.HealthCheckRepository
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CrashTracker() : HealthCheckTracker {

    /**
     * Each track run deletes events older than this many days before now, so with 7 the published
     * count covers about the last week.
     */
    private val retentionDays = 7
    private val clock: Clock = DependencyContainer.timeProvider
    private val eventKey = "TOTAL_CRASH".lowercase(Locale.US)
    /**
     * The same id is passed to purge, add and count, so all three work on one set of events.
     */
    private val sessionId = 1
    /**
     * The key stays fixed and only the value is replaced, with the latest count, before each
     * publish.
     */
    private var stats: Pair<String, Any> = eventKey to 0
    /**
     * Starts true, and compareAndSet flips it once, so this instance stores at most one crash
     * event however often track runs.
     */
    private val crashPending = AtomicBoolean(true)
    private lateinit var repository: HealthCheckRepository

    init {
        CrashHandler()
    }

    private val detector = CrashDetector()
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Returns as soon as the coroutine is launched, not when the purge, check and publish finish.
     */
    override suspend fun track(repository: HealthCheckRepository) {
        scope.launch {
            this@CrashTracker.repository = repository

            // Purge all crash events older than retained days
            val calendar = Calendar.getInstance()
            // The cutoff is the current local time minus the retention days, in epoch
            // milliseconds.
            calendar.add(Calendar.DAY_OF_YEAR, -retentionDays)
            repository.deleteOutdatedEvents(calendar.timeInMillis, sessionId)

            // Check for a crash on the previous execution
            checkPreviousCrash()

            // Publish the stored crash event count
            reportCrashCount()
        }
    }

    private suspend fun checkPreviousCrash() {

        // If lazyInstance.value is null, method is null and the result falls through to false.
        val crash = try {
            // The detector is called through reflection
            val method = detector.lazyInstance.value?.javaClass?.getMethod("didCrashOnPreviousExecution")
            (method?.invoke(detector.lazyInstance.value) as? Boolean?) ?: false
        } catch (e: Exception) {
            // Any failure of the detection counts as no crash
            false
        }

        // A crash event is stored only when the detector reports true and this instance has not
        // stored one already.
        if (crash && crashPending.compareAndSet(true, false)) {

            // Store the crash event
            val event = Event(sessionId, clock.now())
            repository.addEvent(event)
            HealthCheckConfig.logger("Crash detected on previous execution")
        }
    }

    private suspend fun reportCrashCount() {
        // Retrieve metric's current value
        val total = repository.countEventsByType(sessionId) ?: 0
        // A null count from the repository is published as 0.
        stats = stats.copy(second = total)
        // Add to device properties
        DevicePropertiesCollector.customProperties
        DevicePropertiesCollector.addCustomProperty(stats, InfoLevel.UNSET)
    }
}
