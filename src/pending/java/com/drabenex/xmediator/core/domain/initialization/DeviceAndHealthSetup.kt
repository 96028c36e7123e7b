/*
 * Performs the optional device-property and health-tracker setup during startup, gated by toggles
 * read each time run is called. Device properties are initialized synchronously. The initializer's
 * launch step then runs in a child coroutine of the given scope, so a caller wrapping run in
 * coroutineScope waits for it to finish. Health tracker errors go through the shared logger with a
 * prefix, and the hook is installed before the tracker is set up.
 */
package com.drabenex.xmediator.core.domain.initialization

import android.app.Activity
import android.app.Application
import com.drabenex.android.xmediator.device_properties.XMDeviceProperties
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.healthcheck.XMHealthTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Helper for device properties and health tracking setup.
 */
internal class DeviceAndHealthSetup(
    private val activity: Activity,
    private val initializer: Initializer
) {

    /**
     * Sets up device properties (and then launches the initializer's launch step) and
     * health tracking, each only if enabled.
     */
    suspend fun run(scope: CoroutineScope) {
        if (XMediatorToggles.devicePropertiesEnabled) {
            XMDeviceProperties.initialize(activity.applicationContext as Application)
            // Launched rather than awaited inline so health tracking setup below can proceed while
            // the launch step runs; the passed scope owns the job.
            scope.launch {
                LaunchInitializationCoroutine(initializer, activity).invoke(this)
            }
        }

        if (XMediatorToggles.healthTrackingEnabled) {
            // Assigned before setUp, so the logging hook is already in place while setup runs.
            XMHealthTracker.errorLoggerFunction = { message ->
                logHealthTrackerError(message)
            }
            XMHealthTracker.setUp(activity.applicationContext as Application)
        }
    }

    companion object {
        private fun logHealthTrackerError(message: String) =
            XMediatorLogger.error { prefixHealthTrackerMessage(message) }

        /**
         * Example: "timeout" becomes "(HealthTracker) timeout".
         */
        private fun prefixHealthTrackerMessage(message: String) = "(HealthTracker) $message"
    }
}
