/*
 * Declares the trackers that HealthCheckStarter runs in list order. These are an ANR tracker that
 * keeps seven days of events and uses a 6000 ms watchdog timeout, and a crash tracker.
 */
package com.drabenex.xmediator.healthcheck

import com.drabenex.xmediator.core.di.DependencyContainer
import com.drabenex.xmediator.healthcheck.domain.HealthCheckTracker
import com.drabenex.xmediator.healthcheck.infrastructure.trackers.AnrTracker
import com.drabenex.xmediator.healthcheck.infrastructure.trackers.CrashTracker
import com.github.anrwatchdog.ANRWatchDog
import kotlinx.coroutines.Dispatchers
import kotlin.time.Duration.Companion.seconds

object HealthCheckConfig {
    private fun discardLog(message: String) {}

    var logger: (String) -> Unit = ::discardLog

    /**
     * The list is built once, when the object is initialized. AnrTracker receives the logger value
     * present at that moment, so assigning logger later does not change what it logs through.
     */
    val trackers: List<HealthCheckTracker> = listOf(
        AnrTracker(
            retentionDays = 7,
            anrWatchDog = ANRWatchDog(6.seconds.inWholeMilliseconds.toInt()),
            coroutineScope = Dispatchers.IO,
            logger = logger,
            timeProvider = DependencyContainer.systemClock.value
        ),
        CrashTracker(0)
    )
}
