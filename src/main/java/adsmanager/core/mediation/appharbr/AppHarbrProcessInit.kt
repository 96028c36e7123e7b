/*
 * Runs a bootstrap block at most once per instance and gives every caller the same deferred result
 * with its elapsed time. The atomic flag picks the single caller that runs the block, and all
 * callers, early or late, await the shared deferred.
 */
package adsmanager.core.mediation.appharbr

import adsmanager.core.internal.Clock
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.Volatile

/**
 * Process-scoped one-shot for AppHarbr bootstrap. The first call to [start] starts the
 * underlying SDK and every later call awaits the same outcome.
 */
internal class AppHarbrProcessInit {

    private val started = AtomicBoolean(false)
    private val outcome: CompletableDeferred<Outcome> = CompletableDeferred()

    public data class Outcome(val result: AppHarbrInitResult, val durationMs: Long)

    /**
     * Starts the bootstrap if no start has happened yet.
     * Subsequent calls are no-ops and just return the cached outcome.
     *
     * [block] is the bootstrap implementation, expected to call back the supplied completion lambda.
     */
    public fun start(clock: Clock, block: ((AppHarbrInitResult) -> Unit) -> Unit): Deferred<Outcome> {
        if (started.compareAndSet(false, true)) {
            val startedMs = clock.nowMs()
            // Duration runs from start to callback; for example, starting at 1000 ms and calling
            // back at 1250 ms gives 250. A repeat callback changes nothing, because complete keeps
            // the first value.
            block { result -> outcome.complete(Outcome(result, durationMs = clock.nowMs() - startedMs)) }
        }
        return outcome
    }

    public companion object {
        /**
         * Volatile makes a replaced shared instance visible to other threads. Only this module can
         * replace it.
         */
        @Volatile
        public var shared: AppHarbrProcessInit = AppHarbrProcessInit()
            internal set
    }
}
