/*
 * Schedules loads of full-screen ad units when Nefta prices the session, splitting them into an
 * optimized track that fetches a floor insight before loading and a backfill track that is held or
 * delayed until the first optimized response. Outside events (triggers, finished shows, refusals,
 * re-registration, explicit requests) enter under the lock and funnel into tryStartLocked, which
 * applies the per-track gates and, on success, launches runAttempt. runAttempt waits for the
 * insight and for performLoad outside the lock, re-entering it at each step to confirm the unit is
 * still the registered entry. Failures go through scheduleRetryLocked, whose timer returns the
 * unit to IDLE; every settled attempt retries the other idle units.
 */
package adsmanager.core.mediation.nefta

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.LogLevel
import adsmanager.core.internal.Clock
import adsmanager.core.internal.LoadEvent
import adsmanager.core.internal.LoadEventListener
import adsmanager.core.internal.LoadTrigger
import adsmanager.core.internal.SystemClock
import adsmanager.core.mediation.AdUnitLoadStateSnapshot
import adsmanager.core.mediation.CacheCoordinator
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.LoadOutcome
import adsmanager.core.utils.WildLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume

// Load scheduling for the Nefta priced mode: an optimized track priced from Nefta
// insights and a backfill track, each unit with its own retry pacing.
//
// All unit-table and scheduling mutation happens under [lock], scheduling timers
// included; the insight wait and the load itself run outside it.
internal class NeftaLoadCoordinator(
    ads: List<IWildFullScreenAd>,
    private val adType: AdType,
    private val plan: NeftaPlan,
    private val scope: CoroutineScope,
    private val callbacks: Callbacks,
    private val loadEventListener: LoadEventListener = LoadEventListener.Companion.getNONE(),
    private val clock: Clock = SystemClock
) : CacheCoordinator {

    /**
     * Monitor for every field below and every NeftaUnit's scheduling state; JVM monitors are
     * reentrant, so locked helpers may call each other freely.
     */
    private val lock = Any()

    /**
     * Copy-on-write, so snapshots() and the unlocked track check in runAttempt iterate a
     * consistent copy even while registration swaps entries.
     */
    private val units: CopyOnWriteArrayList<NeftaUnit> =
        CopyOnWriteArrayList(ads.map { NeftaUnit(it) })

    /**
     * The first unit that started on the optimized track; other optimized units are skipped until
     * its response arrives. It is cleared if that unit is stopped before loading, and re-pinned
     * when it is re-registered.
     */
    private var firstOptimizedUnit: NeftaUnit? = null
    /**
     * Set by any finished optimized load (success or failure) or by the release timer. The shown
     * code never sets it back to false.
     */
    private var firstOptimizedResponseReceived = false

    // Set once an optimized attempt was skipped for a missing insight; never cleared.
    private var optimizedAttemptSkipped = false

    // Optimized loads wait until this time after each optimized response.
    private var cooldownUntilMs: Long = 0L

    /**
     * Set while a cooldown release timer is pending, and cleared when that timer fires.
     */
    private var cooldownReleaseArmed = false
    /**
     * One-shot flags: the first-response release timer and the backfill delay timer each arm at
     * most once per coordinator.
     */
    private var releaseTimerArmed = false
    private var backfillDelayArmed = false
    /**
     * Becomes true when the backfill delay timer fires; after that, the backfill track no longer
     * waits for the delay.
     */
    private var backfillDelayElapsed = false

    init {
        // Without an optimized unit, nothing ever sets firstOptimizedResponseReceived, so the
        // backfill gates that depend on it are skipped instead.
        if (this.units.none { it.track == NeftaTrack.OPTIMIZED }) {
            WildLogger.log(
                "[Load] Nefta optimizes this session but no ad unit can carry a floor " +
                        "ad_type=$adType units=${this.units.size}",
                LogLevel.WARNING
            )
        }
    }

    /**
     * Reads unit state without the lock, so a snapshot may mix fields from before and after a
     * concurrent update.
     */
    override fun snapshots(): List<AdUnitLoadStateSnapshot> =
        units.map { np ->
            val unit = np.registered
            val networkUnitId = np.networkAdUnitId()
            val nativeState = np.state
            val mappedState = when (nativeState) {
                NeftaUnitState.LOADING -> AdUnitLoadStateSnapshot.State.LOADING
                NeftaUnitState.READY -> AdUnitLoadStateSnapshot.State.READY
                NeftaUnitState.RETRY_WAIT -> AdUnitLoadStateSnapshot.State.RETRYING
                // lastSkipCode is set on every skip or failure and cleared on success, so an idle
                // unit whose last attempt failed is reported as FAILED.
                NeftaUnitState.IDLE ->
                    if (np.lastSkipCode != null) AdUnitLoadStateSnapshot.State.FAILED
                    else AdUnitLoadStateSnapshot.State.IDLE
            }
            AdUnitLoadStateSnapshot(
                networkUnitId,
                unit.adType,
                mappedState,
                np.failedAttempts,
                np.floorFallbackRun,
                np.retryDelayMs.takeIf { it > 0L },
                true,
                np.lastSkipCode,
                unit.getLastLoadError()?.mediationCode,
                unit.getCurrentBidFloor(),
                unit.getAdInfo()?.ecpm,
                unit.adUnitConfig.isEnabledWithBidFloor,
                unit.autoRetriesDisabled,
                unit.b2bLoadDisabled,
                unit.isReady()
            )
        }

    // Drops stale READY states and starts every idle unit that may load now.
    override fun onTrigger(trigger: LoadTrigger) {
        // Reconciling first lets units whose ad was consumed elsewhere count as IDLE and be
        // started by this trigger.
        synchronized(lock) {
            reconcileReadyLocked()
            if (!canLoad()) return
            startIdleUnitsLocked(trigger, justReleased = null)
        }
    }

    // A show finished: the shown unit goes back to IDLE and the idle units start,
    // that unit last.
    override fun onAdShowFinished(adUnitId: String, thenTrigger: LoadTrigger) =
        synchronized(lock) {
            // Only a READY unit is reset; a unit already loading or in retry wait keeps its state.
            val unit = unitFor(adUnitId)
            if (unit != null && unit.state == NeftaUnitState.READY) {
                unit.state = NeftaUnitState.IDLE
            }
            if (canLoad()) {
                // Passing the shown unit as justReleased puts it after the other idle units, so
                // they get the free track slot first.
                startIdleUnitsLocked(thenTrigger, justReleased = unit)
            }
        }

    // The shown creative was refused: back the unit off (deferred while it loads).
    override fun onShowRefused(adUnitId: String): Unit = synchronized(lock) {
        // An unknown id is ignored.
        unitFor(adUnitId)?.let { onCreativeBlockedLocked(it) }
    }

    // A unit was (re)registered: cancel the old entry's retry timer and swap in a
    // fresh state for it.
    override fun onUnitRegistered(unit: IWildFullScreenAd) = synchronized(lock) {
        // Old retry timers are cancelled before the swap. A stale timer would still do nothing,
        // because its callback checks identity against unitFor.
        val replacement = NeftaUnit(unit)
        units.filter { it.networkAdUnitId() == replacement.networkAdUnitId() }.forEach { old ->
            old.retryTimer?.cancel()
            if (firstOptimizedUnit === old) {
                // Re-pin to the replacement only if it runs on the optimized track.
                firstOptimizedUnit = replacement.takeIf { it.track == NeftaTrack.OPTIMIZED }
            }
        }
        // Removal matches on the unit's configured ad unit id, and the fresh entry is appended at
        // the end of the table.
        units.removeIf { matchesAdUnit(unit, it) }
        units += replacement
    }

    override suspend fun requestUnit(adUnitId: String, trigger: LoadTrigger) {
        synchronized(lock) {
            // A creative-block reload is never a direct load: it backs the unit off and the retry
            // timer starts it later with the same trigger.
            if (trigger == LoadTrigger.RELOAD_AFTER_CREATIVE_BLOCK) {
                unitFor(adUnitId)?.let { onCreativeBlockedLocked(it) }
                return
            }
            reconcileReadyLocked()
            // Goes through the same gates as any other start, so a busy track, held track or
            // cooldown can still refuse the request.
            unitFor(adUnitId)?.let { tryStartLocked(it, trigger) }
        }
    }

    /**
     * Stopping needs no work here: timers and attempts check isControllerStopped through canLoad
     * before they act.
     */
    override fun onStop() {}

    private fun matchesAdUnit(unit: IWildFullScreenAd, np: NeftaUnit): Boolean =
        np.networkAdUnitId() == unit.adUnitConfig.adUnitId

    private fun unitFor(adUnitId: String): NeftaUnit? =
        units.firstOrNull { it.networkAdUnitId() == adUnitId }

    private fun emit(np: NeftaUnit, event: String, detail: String = "") {
        loadEventListener.onLoadEvent(LoadEvent(adType, np.networkAdUnitId(), event, detail))
    }

    // Runs [block] under the lock once the delay has passed.
    private fun schedule(delayMs: Long, block: () -> Unit): Job =
        scope.launch {
            delay(delayMs)
            synchronized(lock) { block() }
        }

    // One-shot: once the delay elapsed, the backfill track no longer waits for it.
    private fun armBackfillDelayLocked(delayMs: Long) {
        // One-shot for the whole coordinator, so the delay counts from the first backfill unit
        // that hit it.
        if (backfillDelayArmed) return
        backfillDelayArmed = true
        schedule(delayMs) {
            backfillDelayElapsed = true
            if (canLoad()) {
                startIdleUnitsLocked(LoadTrigger.NEFTA_TRACK_RELEASED, justReleased = null)
            }
        }
    }

    // Restarts the idle units once the optimized cooldown is over.
    private fun armCooldownReleaseLocked(delayMs: Long) {
        // While one release is pending, later cooldown hits reuse it. The flag is cleared when the
        // timer fires, so a later cooldown can arm a new one.
        if (cooldownReleaseArmed) return
        cooldownReleaseArmed = true
        schedule(delayMs) {
            cooldownReleaseArmed = false
            if (canLoad()) {
                startIdleUnitsLocked(
                    LoadTrigger.NEFTA_TRACK_COOLDOWN,
                    justReleased = null
                )
            }
        }
    }

    // Safety valve so the held tracks cannot wait forever on a first optimized
    // response that never comes: one-shot. Optimized loads still in flight stop
    // counting as busy once released.
    private fun armFirstResponseReleaseLocked() {
        if (releaseTimerArmed) return
        // A timeout of zero or less from both the SDK and the plan arms nothing; the held tracks
        // then wait for a real optimized response.
        val timeoutMs = firstResponseTimeoutMs()
        if (timeoutMs <= 0L) return
        releaseTimerArmed = true
        schedule(timeoutMs) {
            if (firstOptimizedResponseReceived) return@schedule
            WildLogger.log(
                "[Load] Nefta first optimized response still pending, " +
                        "releasing the held tracks ad_type=$adType timeout_ms=$timeoutMs",
                LogLevel.WARNING
            )
            // Marking the response as received releases both the held backfill track and the
            // pinned-first gate for the other optimized units.
            firstOptimizedResponseReceived = true
            // Loads still in flight stay LOADING but, once marked releasedFromHold, no longer make
            // trackBusy true for their track.
            units.filter {
                it.track == NeftaTrack.OPTIMIZED && it.state == NeftaUnitState.LOADING
            }.forEach { it.releasedFromHold = true }
            if (canLoad()) {
                startIdleUnitsLocked(LoadTrigger.NEFTA_TRACK_RELEASED, justReleased = null)
            }
        }
    }

    private fun backfillTrackDelayMs(): Long =
        try {
            // If the SDK getter throws, the delay counts as 0, which neither holds nor delays the
            // backfill track.
            plan.sdk.backfillTrackDelayMs
        } catch (t: Throwable) {
            WildLogger.log("[Load] Nefta backfill delay threw ad_type=$adType", LogLevel.ERROR, t)
            0L
        }

    // The SDK's timeout, or the plan's track release timeout when it gives none.
    private fun firstResponseTimeoutMs(): Long {
        val timeoutMs = try {
            plan.sdk.firstResponseTimeoutMs(adType)
        } catch (t: Throwable) {
            WildLogger.log("[Load] Nefta first response timeout threw ad_type=$adType", LogLevel.ERROR, t)
            0L
        }
        // For example, an SDK value of 3000 is used as is, while 0, a negative value or a throw
        // falls back to plan.trackReleaseTimeoutMs.
        return if (timeoutMs <= 0L) plan.trackReleaseTimeoutMs else timeoutMs
    }

    private fun openCooldownLocked() {
        val cooldownMs = try {
            plan.sdk.globalTrackCooldownMs.coerceAtLeast(0L)
        } catch (t: Throwable) {
            WildLogger.log("[Load] Nefta track cooldown threw ad_type=$adType", LogLevel.ERROR, t)
            0L
        }
        // Zero, a negative value (clamped) or a throwing SDK value leaves any earlier deadline
        // unchanged.
        if (cooldownMs == 0L) return
        // maxOf only extends the deadline. For example, at now 10000 with a 2000 cooldown the
        // deadline becomes 12000, but an earlier deadline of 13000 is kept.
        cooldownUntilMs = maxOf(cooldownUntilMs, clock.nowMs() + cooldownMs)
    }

    /**
     * Zero means not provider-paced: scheduleRetryLocked then falls back to the plan's base delay.
     */
    private fun providerRetryDelayMs(adUnitId: String): Long {
        val delayMs = try {
            plan.sdk.retryDelayMs(adUnitId)
        } catch (t: Throwable) {
            WildLogger.log("[Load] Nefta retry delay threw ad_type=$adType", LogLevel.ERROR, t)
            return 0L
        }
        return delayMs.coerceAtLeast(0L)
    }

    // Units marked READY whose ad is gone (and that may load again) go back to IDLE.
    private fun reconcileReadyLocked() {
        units.filter {
            // registered.canLoad belongs to the ad unit and is not the coordinator-level
            // canLoad(); a unit that cannot load keeps its READY mark.
            it.state == NeftaUnitState.READY && it.registered.canLoad && !it.registered.isReady()
        }.forEach { it.state = NeftaUnitState.IDLE }
    }

    // The insight for this coordinator's ad type, as the SDK's callback hands it back.
    private suspend fun INeftaSdk.fetchInsight(adUnitId: String): NeftaInsight? =
        suspendCancellableCoroutine { cont -> requestInsight(adType, adUnitId) { cont.resume(it) } }

    // A finite, non-negative floor price.
    private val NeftaInsight.priced: Boolean
        get() = floorPrice.isFinite() && floorPrice >= 0.0

    // The placement insight, bounded by the plan's insight timeout (at least 1 ms).
    private suspend fun awaitInsight(np: NeftaUnit): NeftaInsightCheck {
        val startedAt = clock.nowMs()
        // withTimeoutOrNull gives null only on timeout. runCatching turns a thrown fetch into a
        // failed Result, which is classed as NO_INSIGHT rather than TIMEOUT.
        val fetched = withTimeoutOrNull(plan.insightTimeoutMs.coerceAtLeast(1L)) {
            runCatching { plan.sdk.fetchInsight(np.networkAdUnitId()) }
        }
        val latencyMs = clock.nowMs() - startedAt
        val insight = fetched?.getOrNull()
        val result = when {
            fetched == null -> NeftaInsightResult.TIMEOUT
            insight == null -> NeftaInsightResult.NO_INSIGHT
            insight.priced -> NeftaInsightResult.PRICED
            else -> NeftaInsightResult.UNPRICED
        }
        return NeftaInsightCheck(insight, result, latencyMs)
    }

    // A load in flight defers the back-off to its success.
    private fun onCreativeBlockedLocked(np: NeftaUnit) {
        // The flag is read when the load settles: a successful load then backs off, and a failed
        // one already has a retry scheduled.
        if (np.state == NeftaUnitState.LOADING) {
            np.creativeBlockPending = true
            return
        }
        backOffAfterCreativeBlockLocked(np)
    }

    private fun backOffAfterCreativeBlockLocked(np: NeftaUnit) {
        // No back-off if a retry is already pending or the unit holds a ready ad. Clearing
        // embeddedBackoffMs makes the retry use the plan's base delay.
        if (np.state != NeftaUnitState.RETRY_WAIT && !np.registered.isReady()) {
            np.embeddedBackoffMs = 0L
            scheduleRetryLocked(np, nextTrigger = LoadTrigger.RELOAD_AFTER_CREATIVE_BLOCK)
        }
    }

    // A provider-paced delay wins; otherwise the plan's base delay, doubled per
    // failure (capped) when [exponential] is set.
    private fun scheduleRetryLocked(
        np: NeftaUnit,
        exponential: Boolean = false,
        nextTrigger: LoadTrigger = LoadTrigger.RETRY_AFTER_FAILURE
    ) {
        // For example, with plan.retryDelayMs 500 and failedAttempts 3 in exponential mode, the
        // delay is 500 shl 2 = 2000. The shift is capped at 6 (64x) and the result at 60000. A
        // plan value below 100 is raised to 100.
        val base = plan.retryDelayMs.coerceAtLeast(MIN_RETRY_DELAY_MS)
        val computed = if (np.embeddedBackoffMs > 0L) {
            np.embeddedBackoffMs
        } else if (exponential) {
            (base shl minOf(np.failedAttempts - 1, 6))
                .coerceAtMost(MAX_MEMORY_SKIP_DELAY_MS)
        } else {
            base
        }
        // retryDelayMs is what snapshots report. retryWaitDelayMs is consumed and zeroed by the
        // next start, which passes it on as backoffDelayMs.
        np.state = NeftaUnitState.RETRY_WAIT
        np.retryDelayMs = computed
        np.retryWaitDelayMs = computed
        emit(
            np, "retry-scheduled",
            "in ${computed}ms retry=${np.failedAttempts} " +
                    "error=${np.lastSkipCode ?: "-"}" +
                    if (np.embeddedBackoffMs > 0L) " provider_paced=true" else ""
        )
        // Only one pending retry per unit: a new schedule replaces the old timer.
        np.retryTimer?.cancel()
        np.retryTimer = schedule(computed) {
            // Ignores timers for replaced entries and for units that left RETRY_WAIT in the
            // meantime, for example by becoming READY.
            if (unitFor(np.networkAdUnitId()) === np && np.state == NeftaUnitState.RETRY_WAIT) {
                np.state = NeftaUnitState.IDLE
                if (canLoad()) {
                    tryStartLocked(np, nextTrigger)
                }
            }
        }
    }

    // Tries every idle unit; the just-released one goes last.
    private fun startIdleUnitsLocked(
        thenTrigger: LoadTrigger,
        justReleased: NeftaUnit? = null
    ) {
        val justReleasedList = listOfNotNull(justReleased)
        // For example, units A, B, C with B just released are tried as A, C, B. B starts only if
        // its track is still free after A and C.
        val remaining = units.filter { it !== justReleased } + justReleasedList
        // The idle set is fixed before any start, so units changed by the starts below are not
        // picked up again in this pass.
        val candidates = mutableListOf<NeftaUnit>()
        for (np in remaining) {
            if (np.state == NeftaUnitState.IDLE) candidates.add(np)
        }
        for (np in candidates) {
            tryStartLocked(np, thenTrigger)
        }
    }

    // Starts at most one load on the unit.
    private fun tryStartLocked(np: NeftaUnit, trigger: LoadTrigger): Boolean {
        val unitId = np.networkAdUnitId()
        val unit = np.registered
        val track = np.track

        // Refuses stale entries, non-idle units and a stopped controller or an ad on screen; false
        // means no load was started.
        if (unitFor(unitId) !== np ||
            np.state != NeftaUnitState.IDLE || !canLoad()
        ) return false

        // Returns false even though the unit now holds a fill, because no load was started.
        if (unit.isReady()) {
            // A fill landed while this unit waited in idle.
            np.state = NeftaUnitState.READY
            return false
        }
        if (!unit.canLoad) return false

        // The skip is reported with the count before the increment. On the first memory skip the
        // count goes from 0 to 1, giving base shl 0, the plain base delay.
        if (callbacks.isMemoryLimited()) {
            val memoryError = AdError.MemoryLimitReached()
            callbacks.reportSkip(unitId, memoryError, np.failedAttempts)
            np.lastSkipCode = memoryError.errorCode()
            np.failedAttempts += 1
            np.embeddedBackoffMs = 0L
            scheduleRetryLocked(np, exponential = true)
            return false
        }

        // Another unit of the same track is loading and still counts.
        val trackBusy = units.any {
            it !== np && it.track == track && it.state == NeftaUnitState.LOADING && !it.releasedFromHold
        }

        when (track) {
            NeftaTrack.OPTIMIZED -> {
                // A second optimized unit waits for the first one's response.
                val first = firstOptimizedUnit
                // Until the first optimized response, only the pinned unit may load on this track;
                // the others report FirstResponsePending and arm the release timer.
                if (first != null && first !== np && !firstOptimizedResponseReceived) {
                    callbacks.reportSkip(unitId, AdError.FirstResponsePending(), np.failedAttempts)
                    armFirstResponseReleaseLocked()
                    return false
                }
                if (trackBusy) return false
                // Cooldown applies only to the optimized track and is checked after the busy test,
                // so a busy track never arms a release timer.
                val remainingMs = cooldownUntilMs - clock.nowMs()
                if (remainingMs > 0L) {
                    emit(
                        np, "cooldown-wait",
                        "remaining_ms=$remainingMs trigger=${trigger.value}"
                    )
                    armCooldownReleaseLocked(remainingMs)
                    return false
                }
                // The first optimized unit that passes every gate becomes the pinned first unit.
                if (firstOptimizedUnit == null) firstOptimizedUnit = np
            }
            NeftaTrack.BACKFILL -> {
                // Before the first optimized response, the backfill track is held
                // (negative delay) or delayed (positive delay).
                if (!firstOptimizedResponseReceived && units.any { it.track == NeftaTrack.OPTIMIZED }) {
                    val delayMs = backfillTrackDelayMs()
                    // A negative delay holds backfill until the response or the release timer,
                    // unless an optimized attempt was already skipped for a missing insight.
                    if (delayMs < 0L && !optimizedAttemptSkipped) {
                        callbacks.reportSkip(unitId, AdError.FirstResponsePending(), np.failedAttempts)
                        armFirstResponseReleaseLocked()
                        return false
                    }
                    // A delay of zero applies no gate. A positive delay waits once for the whole
                    // session, and its timer restarts the idle units.
                    if (delayMs > 0L && !backfillDelayElapsed) {
                        emit(
                            np, "backfill-delay",
                            "delay_ms=$delayMs trigger=${trigger.value}"
                        )
                        armBackfillDelayLocked(delayMs)
                        return false
                    }
                }
                if (trackBusy) return false
            }
        }

        // LOADING is set under the lock before the coroutine starts, so concurrent triggers see
        // the track as busy.
        np.state = NeftaUnitState.LOADING
        np.creativeBlockPending = false
        val backoffDelayMs = np.retryWaitDelayMs
        np.retryWaitDelayMs = 0L
        // Post-increment: the first attempt on a unit gets sequence 0.
        val unitAttemptSeq = np.attemptSeq++
        val retryCount = np.failedAttempts
        // The chain start is kept across retries and cleared only on success, so it marks when the
        // current run of attempts began.
        val chainStartedAtMs = np.chainStartedAtMs ?: clock.nowMs().also { np.chainStartedAtMs = it }

        emit(
            np, "loading",
            "trigger=${trigger.value} track=${track.value} retry=$retryCount"
        )

        scope.launch {
            runAttempt(
                np = np,
                trigger = trigger,
                retryCount = retryCount,
                unitAttemptSeq = unitAttemptSeq,
                backoffDelayMs = backoffDelayMs,
                chainStartedAtMs = chainStartedAtMs
            )
        }
        return true
    }

    // The async half of a load attempt: prices optimized loads, runs the load and
    // settles the unit. Each step first checks that the unit is still registered.
    private suspend fun runAttempt(
        np: NeftaUnit,
        trigger: LoadTrigger,
        retryCount: Int,
        unitAttemptSeq: Int,
        backoffDelayMs: Long,
        chainStartedAtMs: Long
    ) {
        synchronized(lock) {
            // Registration may have replaced the entry before the coroutine ran; a replaced entry
            // is dropped without further changes.
            if (unitFor(np.networkAdUnitId()) !== np) return
        }
        val track = np.track
        var floorSource = NeftaFloorSource.NONE
        var providerDelayMs = 0L
        var priced: NeftaInsightCheck? = null
        var floor: Double? = null

        if (track == NeftaTrack.OPTIMIZED) {
            val check = awaitInsight(np)
            priced = check
            val insight = check.insight
            floor = if (insight != null && insight.priced) insight.floorPrice else null
            // No insight (a timeout or none returned) means the FALLBACK source with a null floor.
            // An unpriced insight keeps its source but also gets a null floor.
            floorSource = when {
                insight == null -> NeftaFloorSource.FALLBACK
                insight.priced -> NeftaFloorSource.NEFTA
                else -> NeftaFloorSource.NEFTA_UNPRICED
            }

            val mayLoad = synchronized(lock) {
                if (unitFor(np.networkAdUnitId()) !== np) return
                val allowed = canLoad()
                // If the controller stopped or an ad went on screen during the insight wait, the
                // unit goes back to IDLE. Unpinning lets a later optimized unit become the first.
                if (!allowed) {
                    np.state = NeftaUnitState.IDLE
                    np.releasedFromHold = false
                    if (!firstOptimizedResponseReceived && firstOptimizedUnit === np) {
                        firstOptimizedUnit = null
                    }
                }
                allowed
            }
            if (!mayLoad) return

            // Read before the skip branch, so a skipped attempt can also be paced by the provider.
            providerDelayMs = providerRetryDelayMs(np.networkAdUnitId())
            // Without an insight the optimized attempt is skipped when a backfill
            // track can take over.
            if (insight == null && units.any { it.track == NeftaTrack.BACKFILL }) {
                val skipError = AdError.InsightMissing()
                synchronized(lock) {
                    if (unitFor(np.networkAdUnitId()) !== np) return
                    callbacks.reportSkip(np.networkAdUnitId(), skipError, retryCount)
                    np.releasedFromHold = false
                    np.lastSkipCode = skipError.errorCode()
                    np.failedAttempts += 1
                    np.embeddedBackoffMs = providerDelayMs
                    // This lets a backfill track held by a negative delay start without waiting
                    // for an optimized response.
                    optimizedAttemptSkipped = true
                    // Uses the provider delay if it is positive, otherwise the plan's base delay,
                    // never the exponential form.
                    scheduleRetryLocked(np)
                    if (canLoad()) {
                        startIdleUnitsLocked(
                            LoadTrigger.NEFTA_SLOT_RELEASED,
                            justReleased = null
                        )
                    }
                }
                return
            }

            synchronized(lock) {
                if (unitFor(np.networkAdUnitId()) !== np) return
                try {
                    // Reports true for any insight, priced or unpriced, and false for the fallback
                    // floor. A throw is only logged and the load proceeds.
                    plan.sdk.onLoadPriced(np.networkAdUnitId(), floorSource != NeftaFloorSource.FALLBACK)
                } catch (t: Throwable) {
                    WildLogger.log(
                        "[Load] Nefta load pricing report threw ad_type=$adType",
                        LogLevel.ERROR,
                        t
                    )
                }
            }
        }

        val floorRetryCount = synchronized(lock) {
            if (unitFor(np.networkAdUnitId()) !== np) return
            np.floorFallbackRun
        }
        // Suspends outside the lock, so triggers, show events and registration can run while the
        // load is in flight.
        val outcome = callbacks.performLoad(
            TrackLoad(
                ad = np.registered,
                trigger = trigger,
                track = track,
                floor = floor,
                floorSource = floorSource,
                floorRetryCount = floorRetryCount,
                insightResult = priced?.result,
                insightLatencyMs = priced?.latencyMs,
                retryCount = retryCount,
                unitAttemptSeq = unitAttemptSeq,
                backoffDelayMs = backoffDelayMs,
                chainStartedAtMs = chainStartedAtMs
            )
        )

        synchronized(lock) {
            if (unitFor(np.networkAdUnitId()) !== np) return

            if (outcome.hasFailure && track == NeftaTrack.BACKFILL) {
                // The backfill track reads its provider delay only after a failure; the optimized
                // track already read it before loading.
                providerDelayMs = providerRetryDelayMs(np.networkAdUnitId())
            }
            if (track == NeftaTrack.OPTIMIZED) {
                // Any optimized outcome counts, success or failure, and releases the held tracks
                // and the pinned-first gate.
                firstOptimizedResponseReceived = true
            }

            np.releasedFromHold = false
            // Cleared on success, so snapshots stop reporting FAILED for this unit.
            np.lastSkipCode = if (outcome.hasFailure) outcome.errorCode else null

            if (outcome.hasFailure) {
                np.failedAttempts += 1
                // Only fallback-floor failures raise this count, and it is passed to the next
                // attempt as floorRetryCount.
                if (floorSource == NeftaFloorSource.FALLBACK) {
                    np.floorFallbackRun += 1
                }
                np.embeddedBackoffMs = providerDelayMs
                scheduleRetryLocked(np)
            } else {
                np.state = NeftaUnitState.READY
                // Success resets the failure counts and ends the retry chain.
                np.failedAttempts = 0
                np.floorFallbackRun = 0
                np.chainStartedAtMs = null
                emit(np, "ready")
            }

            // A creative block that arrived during the load applies now.
            val blockPending = np.creativeBlockPending
            np.creativeBlockPending = false
            // A pending block after a failure is dropped, because the retry scheduled above
            // already backs the unit off.
            if (blockPending && !outcome.hasFailure) {
                backOffAfterCreativeBlockLocked(np)
            }
            if (track == NeftaTrack.OPTIMIZED) {
                // The cooldown opens after every optimized response, delaying the next optimized
                // start.
                openCooldownLocked()
            }
            // The slot this attempt held is now free, so the other idle units get a chance to
            // start.
            if (canLoad()) {
                startIdleUnitsLocked(LoadTrigger.NEFTA_SLOT_RELEASED, justReleased = null)
            }
        }
    }

    /**
     * Gate shared by all entry points and timers. It is checked again after the insight wait and
     * before each restart.
     */
    private fun canLoad(): Boolean =
        !callbacks.isControllerStopped() && !callbacks.isAnyAdOnScreen()

    // One load attempt handed to [Callbacks.performLoad].
    internal data class TrackLoad(
        val ad: IWildFullScreenAd,
        val trigger: LoadTrigger,
        val track: NeftaTrack,
        val floor: Double?,
        val floorSource: NeftaFloorSource,
        // Failures in a row that ran on the fallback floor.
        val floorRetryCount: Int,
        val insightResult: NeftaInsightResult?,
        val insightLatencyMs: Long?,
        val retryCount: Int,
        val unitAttemptSeq: Int,
        val backoffDelayMs: Long,
        val chainStartedAtMs: Long
    )

    /**
     * Hooks into the owning controller: the three flags are polled under the lock, reportSkip gets
     * the failure count from before any increment, and performLoad is awaited outside the lock.
     */
    internal interface Callbacks {
        fun isAnyAdOnScreen(): Boolean
        fun isMemoryLimited(): Boolean
        fun isControllerStopped(): Boolean

        fun reportSkip(unitId: String, error: AdError, retryCount: Int)

        /**
         * Only hasFailure and errorCode of the result are read.
         */
        suspend fun performLoad(call: TrackLoad): LoadOutcome
    }

    private companion object {
        // Lower bound for the plan's retry delay.
        const val MIN_RETRY_DELAY_MS: Long = 100L
        // Upper bound for the exponential memory back-off.
        const val MAX_MEMORY_SKIP_DELAY_MS: Long = 60_000L
    }
}
