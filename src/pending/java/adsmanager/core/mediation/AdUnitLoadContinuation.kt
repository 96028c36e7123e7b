/*
 * Runs one ad-unit load attempt and settles its outcome. The last-error fields are recorded first.
 * Then, under the mutex, the unit either becomes READY or, on failure, raises its retry counters
 * and goes IDLE or schedules a retry. A pending creative-block reload is consumed in the same
 * locked section. Finally the loader callbacks learn whether the load succeeded.
 */
package adsmanager.core.mediation

import adsmanager.core.internal.Clock
import adsmanager.core.internal.LoadTrigger
import adsmanager.core.telemetry.AdsTelemetry
import kotlinx.coroutines.sync.withLock

internal class AdUnitLoader(
    private val config: AdUnitConfig,
    private val provider: IAdProvider?,
    private val clock: Clock,
    private val telemetry: AdsTelemetry,
    private val maxRetries: Int,
    private val autoReloadEnabled: () -> Boolean,
    private val onStateChanged: (state: AdUnitLoadState, detail: String?) -> Unit,
    private val onResponseRegistered: (adId: String) -> Unit,
    private val onEvicted: (reason: AdEvictionReason) -> Unit,
    private val callbacks: LoaderCallbacks,
    private val managesInternalRetry: Boolean = false,
) {
    private suspend fun runLoadAndSettle(
        trigger: LoadTrigger,
        generation: Int,
        budgetMs: Long,
        lightOnly: Boolean,
    ) {
        val outcome = runLoad(trigger, retryCount, floorRetryCount, generation, budgetMs, lightOnly)
        // These two fields are written before the mutex is taken, so they are set ahead of the
        // state change below.
        lastErrorCode = if (outcome.hasFailure) outcome.errorCode else null
        lastLoadFailed = outcome.hasFailure
        mutex.withLock {
            if (!outcome.hasFailure) {
                state = AdUnitLoadState.READY
                // Only a success resets floorRetryCount to 0; retryCount is not reset here.
                floorRetryCount = 0
                chainStartedAtMs = null
                emit("ready")
            } else {
                retryCount += 1
                // A failure marked preserveBidFloor still counts toward retryCount but leaves
                // floorRetryCount unchanged.
                if (!outcome.preserveBidFloor) {
                    floorRetryCount += 1
                }
                // Either flag alone skips scheduleRetryLocked; a null error code is logged as "-".
                if (managesInternalRetry || callbacks.isControllerStopped()) {
                    // No retry is scheduled here; the unit goes idle
                    state = AdUnitLoadState.IDLE
                    emit("idle", "failed error=${outcome.errorCode ?: "-"}")
                } else {
                    scheduleRetryLocked(outcome.isConnectionError())
                }
            }
            // The flag is read and cleared in one locked step, so it is consumed by every settled
            // load, failed or not. Only a successful load then backs off.
            val creativeBlockReload = creativeBlockReloadPending
            creativeBlockReloadPending = false
            if (creativeBlockReload && !outcome.hasFailure) {
                backOffAfterCreativeBlockLocked()
            }
        }
        // Runs after withLock returns; kotlinx Mutex is not reentrant, so a callback that locked
        // this mutex would otherwise suspend forever.
        callbacks.onUnitLoadCompleted(this, success = !outcome.hasFailure)
    }
}
