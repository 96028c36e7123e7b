/*
 * Runs one ad-unit load attempt and settles its outcome. The last-error fields are recorded first.
 * Then, under the loader's lock, the unit either becomes READY or, on failure, raises its retry counters
 * and goes IDLE or schedules a retry. A pending creative-block reload is consumed in the same
 * locked section. Finally the loader callbacks learn whether the load succeeded.
 */
package adsmanager.core.mediation

import adsmanager.core.internal.Clock
import adsmanager.core.internal.LoadEvent
import adsmanager.core.internal.LoadEventListener
import adsmanager.core.internal.LoadTrigger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Loads one ad unit for [HybridLoadCoordinator]: IDLE, then QUEUED while it waits for a permit of
 * the optional [loadLimiter], LOADING, then READY, or after a failure RETRY_WAIT for the
 * [retryPolicy]'s cooldown (IDLE when the mediation retries by itself). A retry chain keeps one
 * start time and one retry count until a load succeeds.
 */
class AdUnitLoader(
    val ad: IWildFullScreenAd,
    private val retryPolicy: HybridRetryPolicy,
    private val managesInternalRetry: Boolean,
    private val scope: CoroutineScope,
    private val callbacks: Callbacks,
    private val loadLimiter: Semaphore?,
    private val loadEventListener: LoadEventListener,
    private val clock: Clock,
) {
    /** What the loader asks of, and tells, the cache controller that owns the unit. */
    interface Callbacks {
        fun isControllerStopped(): Boolean
        fun isAnyAdOnScreen(): Boolean
        fun isMemoryLimited(): Boolean
        /** How many ads may be cached now; null when no limit applies. */
        fun cachedAdsLimit(): Int?
        /** How many ads are cached now, counted against [cachedAdsLimit]. */
        fun cachedAdsCount(): Int
        fun cacheLimitRecheckIntervalMs(): Long
        suspend fun performLoad(
            ad: IWildFullScreenAd,
            trigger: LoadTrigger,
            retryCount: Int,
            floorRetryCount: Int,
            unitAttemptSeq: Int,
            backoffDelayMs: Long,
            loadOnClose: Boolean,
            chainStartedAtMs: Long,
        ): LoadOutcome
        fun onUnitLoadCompleted(loader: AdUnitLoader, success: Boolean)
        fun onRetryDue(loader: AdUnitLoader)
        fun reportCacheLimitSkip(adUnitId: String, retryCount: Int)
        fun reportMemorySkip(adUnitId: String, retryCount: Int)
    }

    val adUnitId: String = ad.adUnitConfig.adUnitId

    @Volatile
    var state: AdUnitLoadState = AdUnitLoadState.IDLE
        private set

    private var retryCount = 0
    private var floorRetryCount = 0
    private var unitAttemptSeq = 0
    private var lastRetryDelayMs = 0L
    private var lastErrorCode: String? = null
    private var lastLoadFailed = false
    private var chainStartedAtMs: Long? = null
    private var creativeBlockReloadPending = false
    // A unit inside its backoff window loads only when the request bypasses the backoff.
    private var backoffUntilMs = 0L
    private var retryJob: Job? = null
    private var recheckJob: Job? = null
    @Volatile
    private var heldByCacheLimit = false

    /**
     * Starts a load unless one is pending, the unit holds a ready ad, or the controller is stopped,
     * showing an ad or out of memory. [force] and [bypassBackoff] load a unit waiting for its retry
     * at once; [force] also passes the cache limit.
     */
    fun requestLoad(trigger: LoadTrigger, force: Boolean = false, bypassBackoff: Boolean = false) {
        synchronized(this) {
            if (state.isLoadPending || callbacks.isControllerStopped()) return
            if (ad.isReady()) {
                state = AdUnitLoadState.READY
                return
            }
            if (!(force || bypassBackoff) && (state == AdUnitLoadState.RETRY_WAIT || clock.nowMs() < backoffUntilMs)) return
            if (!ad.canLoad || callbacks.isAnyAdOnScreen()) return
            if (callbacks.isMemoryLimited()) {
                callbacks.reportMemorySkip(adUnitId, retryCount)
                return
            }
            val limit = callbacks.cachedAdsLimit()
            if (!force && limit != null && callbacks.cachedAdsCount() >= limit) {
                holdForCacheLimit(trigger)
                return
            }
            heldByCacheLimit = false
            retryJob?.cancel()
            // A new chain starts its retry count again.
            if (chainStartedAtMs == null) {
                chainStartedAtMs = clock.nowMs()
                retryCount = 0
            }
            state = AdUnitLoadState.QUEUED
            emit("queued", trigger.value)
        }
        scope.launch { runLoadAndSettle(trigger) }
    }

    /** The unit's ad was shown, so the unit no longer holds it. */
    fun onShowFinished() = synchronized(this) {
        if (state == AdUnitLoadState.READY) state = AdUnitLoadState.IDLE
    }

    /** The app went to the background: a waiting retry or recheck is dropped. */
    fun onStop() = synchronized(this) {
        retryJob?.cancel()
        recheckJob?.cancel()
        if (state == AdUnitLoadState.RETRY_WAIT) state = AdUnitLoadState.IDLE
    }

    fun snapshot(): AdUnitLoadStateSnapshot {
        val lastLoadError = ad.getLastLoadError()
        return AdUnitLoadStateSnapshot(
            adUnitId = adUnitId,
            adType = ad.adType,
            state = when (state) {
                AdUnitLoadState.IDLE -> if (lastLoadFailed) AdUnitLoadStateSnapshot.State.FAILED else AdUnitLoadStateSnapshot.State.IDLE
                AdUnitLoadState.QUEUED -> AdUnitLoadStateSnapshot.State.QUEUED
                AdUnitLoadState.LOADING -> AdUnitLoadStateSnapshot.State.LOADING
                AdUnitLoadState.RETRY_WAIT -> AdUnitLoadStateSnapshot.State.RETRYING
                AdUnitLoadState.READY -> AdUnitLoadStateSnapshot.State.READY
            },
            retryCount = retryCount,
            floorRetryCount = floorRetryCount,
            lastRetryDelayMs = lastRetryDelayMs.takeIf { it > 0L },
            retryIsPerUnit = true,
            lastErrorCode = lastErrorCode,
            lastMediationErrorCode = lastLoadError?.mediationCode,
            lastBidFloor = ad.getCurrentBidFloor(),
            lastEcpm = ad.getAdInfo()?.ecpm,
            isEnabledWithBidFloor = ad.adUnitConfig.isEnabledWithBidFloor,
            disableMaxAutoRetries = ad.autoRetriesDisabled,
            disableMaxB2bLoad = ad.b2bLoadDisabled,
            isReady = ad.isReady(),
            isHeldByCacheLimit = heldByCacheLimit,
        )
    }

    // Reports the skip and asks again after the controller's recheck interval.
    private fun holdForCacheLimit(trigger: LoadTrigger) {
        heldByCacheLimit = true
        callbacks.reportCacheLimitSkip(adUnitId, retryCount)
        if (recheckJob?.isActive == true) return
        recheckJob = scope.launch {
            delay(callbacks.cacheLimitRecheckIntervalMs())
            requestLoad(trigger)
        }
    }

    private suspend fun runLoad(trigger: LoadTrigger, retryCount: Int, floorRetryCount: Int): LoadOutcome {
        val load: suspend () -> LoadOutcome = {
            val seq = synchronized(this) {
                state = AdUnitLoadState.LOADING
                emit("loading", trigger.value)
                ++unitAttemptSeq
            }
            callbacks.performLoad(
                ad, trigger, retryCount, floorRetryCount, seq,
                if (trigger == LoadTrigger.RETRY_AFTER_FAILURE) lastRetryDelayMs else 0L,
                trigger == LoadTrigger.RELOAD_AFTER_CLOSE,
                chainStartedAtMs ?: clock.nowMs(),
            )
        }
        return loadLimiter?.withPermit { load() } ?: load()
    }

    // Waits out the policy's cooldown, then tells the coordinator that the retry is due.
    private fun scheduleRetryLocked(networkError: Boolean) {
        val cooldownMs = retryPolicy.nextCooldownMs(retryCount, networkError)
        lastRetryDelayMs = cooldownMs
        backoffUntilMs = clock.nowMs() + cooldownMs
        state = AdUnitLoadState.RETRY_WAIT
        emit("retry-wait", "in_ms=$cooldownMs")
        retryJob = scope.launch {
            delay(cooldownMs)
            val due = synchronized(this@AdUnitLoader) {
                (state == AdUnitLoadState.RETRY_WAIT).also {
                    if (it) {
                        state = AdUnitLoadState.IDLE
                        backoffUntilMs = 0L
                    }
                }
            }
            if (due) callbacks.onRetryDue(this@AdUnitLoader)
        }
    }

    // A reload after a creative block waits one cooldown before the unit loads again.
    private fun backOffAfterCreativeBlockLocked() {
        backoffUntilMs = clock.nowMs() + retryPolicy.nextCooldownMs(retryCount + 1, false)
    }

    private fun emit(kind: String, details: String = "") {
        loadEventListener.onLoadEvent(LoadEvent(ad.adType, adUnitId, kind, details))
    }

    private suspend fun runLoadAndSettle(trigger: LoadTrigger) {
        val outcome = runLoad(trigger, retryCount, floorRetryCount)
        // These two fields are written before the lock is taken, so they are set ahead of the
        // state change below.
        lastErrorCode = if (outcome.hasFailure) outcome.errorCode else null
        lastLoadFailed = outcome.hasFailure
        synchronized(this) {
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
                    scheduleRetryLocked(outcome.isConnectionError)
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
        // Runs after the lock is released, so no callback runs while this loader is locked.
        callbacks.onUnitLoadCompleted(this, success = !outcome.hasFailure)
    }
}
