/*
 * Counts ANRs reported by ANRWatchDog. Each ANR is stored as a type-0 Event, and the running total
 * is published as the device custom property "total_anr". track must run first: it sets the
 * repository, prunes old type-0 events, loads the counter from the stored count, and only then
 * starts the watchdog. Each watchdog callback launches a coroutine that stores the event,
 * increments the counter and logs the ANR message.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.trackers

import com.drabenex.android.xmediator.device_properties.DeviceProperties
import com.drabenex.android.xmediator.device_properties.domain.PropertyMode
import com.drabenex.xmediator.core.domain.core.Clock
import com.drabenex.xmediator.healthcheck.domain.HealthCheckTracker
import com.drabenex.xmediator.healthcheck.infrastructure.database.Event
import com.drabenex.xmediator.healthcheck.infrastructure.database.HealthCheckRepository
import com.github.anrwatchdog.ANRError
import com.github.anrwatchdog.ANRWatchDog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext

internal class AnrTracker(
    private val retentionDays: Int,
    private val anrWatchDog: ANRWatchDog,
    coroutineScope: CoroutineContext,
    private val logger: (String) -> Unit,
    private val timeProvider: Clock,
) : HealthCheckTracker {
    /**
     * Assigned in track before the listener is registered, so report coroutines always find it
     * set.
     */
    lateinit var healthCheckRepository: HealthCheckRepository
    private val propertyKey = "TOTAL_ANR".lowercase(Locale.US)
    /**
     * Atomic because report coroutines on a multi-threaded context such as Dispatchers.IO can
     * increment it concurrently.
     */
    private val anrCount = AtomicInteger(0)
    private val coroutineScope = CoroutineScope(coroutineScope)
    private val anrListener: ANRWatchDog.ANRListener = ANRWatchDog.ANRListener { anrError ->
        launchReport(anrError)
    }

    private suspend fun reportAnr(anrError: ANRError?) {
        val now = timeProvider.now()
        healthCheckRepository.addEvent(Event(0, now))
        // incrementAndGet returns the new total. For example, 3 stored events at startup plus one
        // ANR publishes 4.
        DeviceProperties.addCustomProperty(propertyKey to anrCount.incrementAndGet(), PropertyMode.UNSET)
        logger("ANR detected: ${anrError?.message.orEmpty()}")
    }

    private fun launchReport(anrError: ANRError?) {
        coroutineScope.launch {
            reportAnr(anrError)
        }
    }

    override suspend fun track(repository: HealthCheckRepository) {
        this.healthCheckRepository = repository
        // The cutoff is the current time minus retentionDays calendar days in the default time
        // zone. With 7, that is one week back.
        val aMonthAgo = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, -retentionDays)
        }.timeInMillis
        healthCheckRepository.deleteOutdatedEvents(aMonthAgo, 0)
        updateAnrCount()
        // Watchdog reporting begins only after the count is loaded. Otherwise a new ANR could be
        // counted and then overwritten by updateAnrCount.
        anrWatchDog.setIgnoreDebugger(true)
            .setANRListener(anrListener)
            .start()
    }

    private suspend fun updateAnrCount() {
        // A failed count query returns null, so the counter restarts from 0.
        anrCount.set(healthCheckRepository.countEventsByType(0) ?: 0)
        DeviceProperties.addCustomProperty(propertyKey to anrCount.get(), PropertyMode.UNSET)
    }
}
