package adsmanager.core.mediation

import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.CacheConfig
import adsmanager.core.internal.Clock
import adsmanager.core.internal.LoadEventListener
import adsmanager.core.internal.LoadTrigger
import adsmanager.core.internal.SystemClock
import adsmanager.core.utils.WildLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The mediation-agnostic cache coordinator. Owns the per-unit {@link AdUnitLoader}s, the retry
 * policy, the optional global {@link Semaphore} and the one-time {@link #phaseCompleted}
 * latch.
 *
 * Phase semantics:
 * <ul>
 *   <li><b>Initial fill.</b> When {@link CacheConfig#phasedInitialLoad} is true the coordinator
 *       fills units one at a time - never starting a second load while another is pending or
 *       waiting to retry. This phase is bounded by {@link CacheConfig#serialInitialLoadCount}
 *       (all units when negative): once that many units are ready, steady-state parallel caching
 *       begins. When every unit is ready the latch flips and stays.</li>
 *   <li><b>Steady state.</b> After the latch, the coordinator is fully parallel: each trigger
 *       sweeps every unit via {@link AdUnitLoader#requestLoad}, and concurrent loads
 *       are bounded by the optional {@link Semaphore}.</li>
 * </ul>
 */
class HybridLoadCoordinator(
    units: List<IWildFullScreenAd>,
    config: CacheConfig,
    capabilities: MediationLoadCapabilities,
    private val scope: CoroutineScope,
    private val callbacks: AdUnitLoader.Callbacks,
    private val loadEventListener: LoadEventListener = LoadEventListener.NONE,
    private val clock: Clock = SystemClock,
) : CacheCoordinator {

    private val retryPolicy = HybridRetryPolicy(config)
    private val managesInternalRetry = capabilities.managesInternalRetry
    private val serialInitialLoadCount = config.serialInitialLoadCount
    /**
     * A zero or negative maxParallelLoads means no limiter, so steady-state loads are unbounded.
     */
    private val loadLimiter: Semaphore? = config.maxParallelLoads.takeIf { it > 0 }?.let { Semaphore(it) }

    // CopyOnWriteArrayList: snapshot iterations are thread-safe and lock-free; structural changes
    // (registration) pay the copy cost.
    private val loaders = CopyOnWriteArrayList(units.map(::newLoader))
    // Seeded from the config: when phased initial load is off there is no ramp to gate.
    private val phaseCompleted = AtomicBoolean(!config.phasedInitialLoad || units.isEmpty())

    override fun onTrigger(trigger: LoadTrigger) {
        when {
            // Adopter intent: force every unit.
            trigger == LoadTrigger.EXPLICIT -> sweep(trigger, force = true)
            // The initial ramp is in progress: keep feeding it instead of going parallel early.
            !phaseCompleted.get() -> advancePhase()
            // Steady state: sweep every unit in parallel.
            else -> sweep(trigger)
        }
    }

    override suspend fun requestUnit(adUnitId: String, trigger: LoadTrigger) {
        // An unknown id is ignored without error.
        loaders.find { it.adUnitId == adUnitId }?.requestLoad(trigger, force = true)
    }

    override fun onAdShowFinished(adUnitId: String, trigger: LoadTrigger) {
        loaders.find { it.adUnitId == adUnitId }?.onShowFinished()
        // Re-sweep all units after the show, or keep feeding the initial ramp while it runs.
        if (!phaseCompleted.get()) advancePhase() else sweep(trigger)
    }

    override fun onUnitRegistered(ad: IWildFullScreenAd) {
        // Stop and replace any loader already tracking this ad unit id.
        loaders.filter { existing -> existing.adUnitId == ad.adUnitConfig.adUnitId }.forEach { it.onStop() }
        loaders.removeIf { existing -> existing.adUnitId == ad.adUnitConfig.adUnitId }
        // The replacement is appended, so it is ramped after units registered earlier.
        loaders.add(newLoader(ad))
    }

    override fun onStop() = loaders.forEach { it.onStop() }

    override fun snapshots(): List<AdUnitLoadStateSnapshot> = loaders.map { it.snapshot() }

    /** Introspection: true once the initial fill has completed and steady state is parallel. */
    internal val isPhaseCompleted: Boolean get() = phaseCompleted.get()

    /** Introspection: a copy of the tracked loaders. */
    internal fun loaderSnapshot(): List<AdUnitLoader> = loaders.toList()

    /**
     * Builds the per-unit loader wiring its callbacks back to the coordinator: a retry-due
     * request dispatches a `RETRY_AFTER_FAILURE` load (and informs the adopter), and a successful
     * load drives phase advancement.
     */
    private fun newLoader(ad: IWildFullScreenAd): AdUnitLoader {
        val perUnit = object : AdUnitLoader.Callbacks by callbacks {
            override fun onRetryDue(loader: AdUnitLoader) {
                // The adopter is told a retry is due before the retry load is issued.
                callbacks.onRetryDue(loader)
                loader.requestLoad(LoadTrigger.RETRY_AFTER_FAILURE)
            }

            override fun onUnitLoadCompleted(loader: AdUnitLoader, success: Boolean) {
                callbacks.onUnitLoadCompleted(loader, success)
                // A failed load does not advance the ramp. That unit is reloaded through
                // onRetryDue instead.
                if (success) advancePhase()
            }
        }
        return AdUnitLoader(
            ad = ad,
            retryPolicy = retryPolicy,
            managesInternalRetry = managesInternalRetry,
            scope = scope,
            callbacks = perUnit,
            loadLimiter = loadLimiter,
            loadEventListener = loadEventListener,
            clock = clock,
        )
    }

    /**
     * While the phase is still ramping, schedule the next idle unit that is not ready - or, once
     * every unit is ready or the serial quota is reached, flip the latch to parallel steady state.
     * A no-op once the latch is set, or while another load is pending or waiting to retry.
     */
    private fun advancePhase() {
        if (phaseCompleted.get()) return
        // Each loader's state is read once, so the ready count and the pick below use the same
        // snapshot.
        val readiness = loaders.map { it to it.state }
        // An adapter can report ready even when its loader state is not READY, so either signal
        // counts.
        val ready = readiness.count { (loader, state) -> state == AdUnitLoadState.READY || loader.ad.isReady() }
        if (ready == readiness.size) {
            markPhaseCompleted()
            return
        }
        // A negative count means the ramp covers every unit. With 5 units, -1 gives a ceiling of
        // 5, 2 flips the latch once 2 are ready, and 0 flips it on the first call that finds any
        // unit unready.
        val ceiling = if (serialInitialLoadCount < 0) readiness.size else serialInitialLoadCount
        if (ready >= ceiling) {
            // The CAS lets only one caller log and run the parallel sweep when completions race.
            if (phaseCompleted.compareAndSet(false, true)) {
                if (WildLogger.isLoggable(LogLevel.DEBUG)) {
                    WildLogger.log("[Load] serial initial quota reached; steady state is parallel quota=$ceiling", LogLevel.DEBUG)
                }
                sweep(LoadTrigger.PHASED_INITIAL)
            }
            return
        }
        // This is the serial gate: while any load is in flight or waiting to retry, no second ramp
        // load starts.
        if (readiness.any { (_, state) -> state.isLoadPending || state == AdUnitLoadState.RETRY_WAIT }) return
        // If no unit is both IDLE and unready, nothing is scheduled here. The ramp then waits for
        // the next trigger or load completion. bypassBackoff keeps ramp loads from being delayed
        // by backoff.
        readiness.firstOrNull { (loader, state) -> state == AdUnitLoadState.IDLE && !loader.ad.isReady() }
            ?.first
            ?.requestLoad(LoadTrigger.PHASED_INITIAL, bypassBackoff = true)
    }

    /** Always callable; an idempotent CAS, safe when a trigger raced a completed phase. */
    private fun markPhaseCompleted() {
        if (phaseCompleted.compareAndSet(false, true) && WildLogger.isLoggable(LogLevel.DEBUG)) {
            WildLogger.log("[Load] phased initial load completed; steady state is parallel", LogLevel.DEBUG)
        }
    }

    private fun sweep(trigger: LoadTrigger, force: Boolean = false) {
        loaders.forEach { it.requestLoad(trigger, force = force) }
    }
}
