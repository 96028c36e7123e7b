/*
 * Collects tracking events into a sorted pending set and sends them in batches through the
 * notifier repository. Each handled event is wrapped with an id and a timestamp. It then either
 * triggers an immediate flush or arms a single delay timer whose expiry flushes. A flush cancels
 * any armed timer, snapshots and removes all pending events, and sends them on a background
 * coroutine. A failed send puts the events back and arms the timer again. The timer reference is
 * shared by handle, the timer callback and the failure path, and it is guarded by the instance
 * lock.
 */
package com.drabenex.xmediator.core.domain.tracking.batch

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.buffer.utils.DelayedExecutor
import com.drabenex.xmediator.core.domain.core.Clock
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.SystemTimeProvider
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.tracking.BatchConfiguration
import com.drabenex.xmediator.core.domain.tracking.TrackingEvent
import com.drabenex.xmediator.core.domain.tracking.TrackingPayload
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.infrastructure.providers.UuidGenerator
import com.drabenex.xmediator.core.infrastructure.repositories.NotifierRepository
import com.drabenex.xmediator.core.utils.Dispatchers2
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

import java.util.concurrent.ConcurrentSkipListSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class EventBatcher(
    private val configuration: BatchConfiguration,
    private val notifierRepository: NotifierRepository,
    private val batchRequestFactory: BatchRequestFactory,
    private val uuidGenerator: UuidGenerator,
    private val dispatchers: Dispatchers2
) : BatchEventHandler {

    /**
     * Both event and batch timestamps come from this clock, not from the payload.
     */
    private val timeProvider: Clock = SystemTimeProvider()
    /**
     * SupervisorJob keeps one failed send coroutine from cancelling the scope and any later sends.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.worker.value)
    /**
     * Non-null only while a delayed flush is armed; it is read and written only under the instance
     * lock.
     */
    private var sleepTimer: DelayedExecutor? = null
    /**
     * The set orders and deduplicates through BatchEvent.compareTo. Iteration follows id order,
     * and an event whose id matches a pending one is not added.
     */
    private val pendingEvents = ConcurrentSkipListSet<BatchEvent>()

    override fun handle(event: TrackingEvent, payload: TrackingPayload) {
        val batchEvent = BatchEvent(
            id = uuidGenerator.random.toString(),
            event = event,
            timestamp = timeProvider.now(),
            sessionId = payload.sessionId,
            placementId = payload.placementId,
            type = payload.adType,
            result = payload.result,
            userProperties = payload.userProperties,
            stats = payload.stats,
            consent = payload.consent,
            showDetails = payload.showDetails,
            adOpportunityReport = payload.adOpportunityReport,
            sessionScope = payload.sessionScope,
            globalStatsReport = payload.globalStatsReport,
            device = payload.device,
            discardedCachedInstances = payload.discardedCachedInstances,
            appDetails = payload.appDetails,
            adSpace = payload.adSpace,
            winnerInstance = payload.winnerInstance,
        )
        pendingEvents.add(batchEvent)
        XMediatorLogger.info(BatchLogs.tag) { describeAppend(event, batchEvent) }

        // Send right away for instant events (banners optionally excluded) or when a full batch is pending
        val isBanner = payload.adType == AdType.BANNER
        // Example: with batchSize 5, the fifth pending event gives 5 % 5 == 0 and flushes. An
        // instant event on a banner with excludeBanners set still waits for the count or the
        // timer. batchSize must be nonzero, or the remainder throws ArithmeticException.
        if ((event in configuration.instantEvents && !(configuration.excludeBanners && isBanner)) ||
            pendingEvents.size % configuration.batchSize == 0
        ) {
            XMediatorLogger.info(BatchLogs.tag) { describeConditionMet() }
            flushEvents()
        } else {
            // Arms a timer only if none is pending, so the first waiting event sets when the batch
            // goes out.
            scheduleFlush()
        }
    }

    private fun flushEvents() {
        // Taking and clearing the timer under the lock means only one caller cancels it. It also
        // lets the next scheduleFlush arm a fresh timer.
        val timer = synchronized(this) {
            val current = sleepTimer
            sleepTimer = null
            current
        }
        timer?.cancel()
        // The set is empty when a timer fires after an earlier flush already removed everything.
        if (pendingEvents.isEmpty()) {
            return
        }

        // Snapshot in id order; the snapshotted events are removed next so events arriving during
        // the request start a new batch.
        val batch = BatchRequest(
            events = pendingEvents.toList(),
            timestamp = timeProvider.now(),
            appDetails = batchRequestFactory.appDetails,
        )

        // Removes only the snapshotted events, so events added after toList stay pending.
        pendingEvents.removeAll(batch.events)

        scope.launch {
            XMediatorLogger.info(BatchLogs.tag) { describeSend(batch) }
            val result = notifierRepository.sendEvents(batch)
            when (result) {
                is Either.Error -> {
                    XMediatorLogger.info(BatchLogs.tag) { describeFailure(batch, result.error) }
                    // Failed events return to the pending set and go out with the next flush, at
                    // the latest after the sleep interval.
                    pendingEvents.addAll(batch.events)
                    scheduleFlush()
                    error(result.error)
                }

                is Either.Success -> success(result.value)
            }
        }
    }

    /**
     * Calls made while a timer is armed do not push the delay back. With sleepMillis 5000, events
     * at 0 and 3000 ms both go out at about 5000 ms.
     */
    @Synchronized
    private fun scheduleFlush() {
        if (sleepTimer != null) return
        sleepTimer = DelayedExecutor(dispatchers.worker.value)
        XMediatorLogger.info(BatchLogs.tag) { describeSleep(this) }
        sleepTimer?.execute(configuration.sleepMillis) {
            XMediatorLogger.info(BatchLogs.tag) { describeWake() }
            // flushEvents clears sleepTimer, which re-enables scheduling.
            flushEvents()
        }
    }

    private fun describeAppend(event: TrackingEvent, batchEvent: BatchEvent): String =
        "Appending event: ${event.name}, id = ${batchEvent.id}"

    private fun describeSend(batch: BatchRequest): String =
        "Send ${batch.events.size} events: [${BatchLogs.describe(batch.events)}]"

    private fun describeFailure(batch: BatchRequest, error: HttpError): String =
        "Batch of ${batch.events.size} events failed: $error"

    /**
     * Reads sleepMillis from the given batcher, the same delay that scheduleFlush passes to the
     * executor.
     */
    private fun describeSleep(batcher: EventBatcher): String =
        "Sleeping for ${batcher.configuration.sleepMillis} millis"

    private fun describeWake(): String =
        "Finished sleeping, trying to send events"

    private fun describeConditionMet(): String =
        "Condition met, trying to send events"
}
