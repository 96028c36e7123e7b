/*
 * Runs a single APS bid through an injected loader and reports exactly one outcome, whichever of
 * the loader callback, the stall timeout or an exception from loadBid arrives first. run records a
 * start time, arms the timeout, then calls the loader. All three paths funnel into a local
 * finishOnce guarded by one AtomicBoolean, so later arrivals are dropped. The outcome carries the
 * latency since the start, and the completion is handed to a caller-chosen delivery function,
 * either inline or posted to a Handler.
 */
package adsmanager.core.mediation.aps

import adsmanager.core.api.LogLevel
import adsmanager.core.internal.Clock
import adsmanager.core.internal.SystemClock
import adsmanager.core.utils.WildLogger
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs one APS bid request under a stall watchdog. The outcome is delivered exactly once
 * (response, stall timeout, or a throwing SDK call).
 */
object ApsBidRunner {
    /** Upper bound on a single bid before it is reported as stalled. */
    const val BID_STALL_TIMEOUT_MS = 30_000L

    /** Runs the delivered action directly on the thread that completed the bid. */
    val DeliverOnCallbackThread: (() -> Unit) -> Unit = { action -> action() }

    /** Single daemon thread that fires the stall timeouts. */
    @Suppress("ObjectPropertyNaming")
    private val stallTimer: ScheduledExecutorService by lazy {
        // A daemon thread so pending timeouts never keep the process alive; the lazy delegate
        // creates it only on the first default-scheduled timeout, and all bids share it.
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "wild-aps-bid-stall").apply { isDaemon = true }
        }
    }

    /** Returns a delivery function that posts each action to [handler], the main thread by default. */
    fun deliverOnMainThread(handler: Handler = Handler(Looper.getMainLooper())): (() -> Unit) -> Unit =
        { action -> handler.post { action() } }

    /**
     * Defaults can be swapped in tests for delivery, timer and clock. A stallTimeoutMs of zero or
     * below skips the watchdog, leaving only the loader or an exception to finish the bid.
     */
    fun run(
        loader: IApsBidLoader,
        request: ApsBidRequest,
        deliverOnCallbackThread: ((() -> Unit) -> Unit) = DeliverOnCallbackThread,
        stallTimeoutMs: Long = BID_STALL_TIMEOUT_MS,
        scheduleStallTimeout: (Long, () -> Unit) -> Unit = ::scheduleOnStallTimer,
        clock: Clock = SystemClock,
        onComplete: (ApsBid?, ApsBidOutcome) -> Unit,
    ) {
        val consumed = AtomicBoolean(false)
        val startedAtMs = clock.nowMs()

        fun finishOnce(bid: ApsBid?, result: ApsBidResult) {
            // Only the first caller flips the flag and continues; every later path returns here
            // without delivering anything.
            if (!consumed.compareAndSet(false, true)) return
            val latencyMs = clock.nowMs() - startedAtMs
            // A real bid derives its outcome from itself; otherwise the given result is used.
            // Example: a start at 1000 ms and a callback at 1250 ms give a latency of 250.
            val outcome = bid?.let { ApsBidOutcome.from(it, latencyMs) } ?: ApsBidOutcome(result, latencyMs)
            deliverOnCallbackThread { onComplete(bid, outcome) }
        }

        if (stallTimeoutMs > 0L) {
            scheduleStallTimeout(stallTimeoutMs) {
                if (!consumed.get()) {
                    WildLogger.log(
                        "[Mediation] APS bid stalled, loading MAX without an Amazon bid " +
                            "ad_type=${request.adType} timeout_ms=$stallTimeoutMs",
                        LogLevel.WARNING,
                    )
                }
                // A timeout that fires after the bid has already finished reaches this call and is
                // ignored by the flag check.
                finishOnce(null, ApsBidResult.STALLED)
            }
        }

        try {
            loader.loadBid(request) { bid -> finishOnce(bid, ApsBidResult.RESPONSE) }
        } catch (throwable: Throwable) {
            // A throwing SDK call still completes the bid exactly once.
            finishOnce(null, ApsBidResult.SDK_THREW)
        }
    }

    fun scheduleOnStallTimer(
        timeoutMs: Long,
        action: () -> Unit,
    ) {
        stallTimer.schedule(Runnable { action() }, timeoutMs, TimeUnit.MILLISECONDS)
    }
}
