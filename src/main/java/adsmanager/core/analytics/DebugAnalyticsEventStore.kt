/*
 * Keeps a bounded in-memory history of analytics events for a debug console and pushes each new
 * event to registered listeners. Events arrive through the companion's recordEvent, which does
 * nothing unless a DebugUiLauncher provider was found. The list is guarded by the instance lock,
 * while listeners sit in a copy-on-write list so they can be added or removed during notification.
 */
package adsmanager.core.analytics

import adsmanager.core.debug.DebugUiLauncher
import java.util.ServiceConfigurationError
import java.util.ServiceLoader
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Internal store for analytics events.
 *
 * Recording is gated on a [adsmanager.core.debug.DebugUiLauncher] service
 * being discoverable through [ServiceLoader].
 */
internal class DebugAnalyticsEventStore private constructor() {
    private val storedEvents = mutableListOf<DebugAnalyticsEvent>()
    /**
     * Cap on retained events; once it is exceeded the oldest event is dropped, so the list never
     * holds more than 1000.
     */
    private val maxEvents = 1000
    private val listeners: CopyOnWriteArrayList<(DebugAnalyticsEvent) -> Unit> = CopyOnWriteArrayList()

    val events: List<DebugAnalyticsEvent>
        /**
         * Returns a copy taken under the lock, so callers can iterate without racing addEvent.
         */
        @Synchronized get() = storedEvents.toList()

    fun addEvent(event: DebugAnalyticsEvent) {
        synchronized(this) {
            storedEvents.add(event)
            if (storedEvents.size > maxEvents) {
                storedEvents.removeAt(0)
            }
        }
        // Listeners run outside the lock on the calling thread, so a slow listener does not hold
        // up other recorders.
        listeners.forEach { it.invoke(event) }
    }

    fun addListener(listener: (DebugAnalyticsEvent) -> Unit) {
        listeners.add(listener)
    }

    @Synchronized
    fun clearEvents() {
        storedEvents.clear()
    }

    fun removeListener(listener: (DebugAnalyticsEvent) -> Unit) {
        listeners.remove(listener)
    }

    companion object {
        @JvmStatic
        val shared: DebugAnalyticsEventStore by lazy { DebugAnalyticsEventStore() }

        // Discovered once via ServiceLoader.
        private val consoleAvailable: Boolean by consoleAvailability(DebugUiLauncher::class.java.classLoader)

        /**
         * The enabled flag defaults to the cached console probe; passing a value explicitly
         * bypasses that probe.
         */
        internal fun recordEvent(
            eventName: String,
            parameters: Map<String, Any>,
            enabled: Boolean = consoleAvailable,
        ) {
            // Skip recording when no debug console is available.
            if (!enabled) return
            shared.addEvent(
                DebugAnalyticsEvent(
                    eventName = eventName,
                    parameters = parameters,
                ),
            )
        }

        // Probes the ServiceLoader without throwing: a malformed provider must not
        // crash the SDK; if the probe fails the console is treated as unavailable.
        internal fun consoleAvailability(loader: ClassLoader): Lazy<Boolean> = lazy {
            try {
                ServiceLoader.load(DebugUiLauncher::class.java, loader).firstOrNull() != null
            } catch (e: ServiceConfigurationError) {
                false
            }
        }
    }
}
