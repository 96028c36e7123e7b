/*
 * Keeps a set of full-screen ad units of one ad type loaded, and reports every load attempt to
 * analytics. At construction one of three coordinators is chosen: a plan-driven coordinator when a
 * plan is given, this controller's own fan-out loop for FAN_OUT, or a hybrid coordinator
 * otherwise. Lifecycle events, ad listener callbacks, config changes and cache misses all turn
 * into triggers for that coordinator. The coordinator calls back into loadAdWithAnalytics, which
 * sets the bid floor and ceiling, stamps a shared chain start and turns the ad's result into a
 * LoadOutcome. The shared state is retryCount, the chain anchor, the stop flag and the pending
 * backoff job.
 */
package adsmanager.core.mediation

import adsmanager.core.analytics.AnalyticsSummedAd
import adsmanager.core.analytics.BidFloorParams
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.CacheConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.MemoryLimitsConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.CacheRequest
import adsmanager.core.internal.CacheResult
import adsmanager.core.internal.Clock
import adsmanager.core.internal.EcpmMultiplierCalculator
import adsmanager.core.internal.IBidCeilingCalculator
import adsmanager.core.internal.IBidFloorCalculator
import adsmanager.core.internal.IEcpmMultiplierCalculator
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.LoadBehavior
import adsmanager.core.internal.LoadEvent
import adsmanager.core.internal.LoadEventListener
import adsmanager.core.internal.LoadTrigger
import adsmanager.core.internal.SystemClock
import adsmanager.core.mediation.nefta.NeftaFloorSource
import adsmanager.core.mediation.nefta.NeftaInsightResult
import adsmanager.core.mediation.nefta.NeftaLoadCoordinator
import adsmanager.core.mediation.nefta.NeftaPlan
import adsmanager.core.mediation.nefta.NeftaTrack
import adsmanager.core.mediation.strategies.StoreReviewGuard
import adsmanager.core.utils.AdResult
import adsmanager.core.utils.WildLogger
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.min
import kotlin.math.pow

/**
 * Acts as the listener for every ad it holds and as a lifecycle observer, so the ads' show and
 * load events and the app's foreground and background moves all reach the chosen coordinator
 * through this one object.
 */
class WildFullScreenAdCacheController(
    adsList: List<IWildFullScreenAd>,
    private val bidFloorCalculator: IBidFloorCalculator,
    private val bidCeilingCalculator: IBidCeilingCalculator,
    private val adType: AdType,
    @Volatile private var adsConfig: WildAdsConfig,
    private val mediationId: MediationId,
    private val analytics: IAnalyticsReporter,
    private val memoryMonitor: IMemoryMonitor,
    private val adsDelegate: IAdsDelegate?,
    private val lifecycleOwner: LifecycleOwner,
    private val scope: CoroutineScope,
    private val clock: Clock = SystemClock,
    internal val cacheConfig: CacheConfig = adsConfig.effectiveCacheConfig(),
    capabilities: MediationLoadCapabilities = MediationLoadCapabilities(),
    private val loadEventListener: LoadEventListener = LoadEventListener.NONE,
    private val ecpmMultiplierCalculator: IEcpmMultiplierCalculator = EcpmMultiplierCalculator(),
    private val storeReviewGuard: StoreReviewGuard? = null,
    // When non-null, loads run through NeftaLoadCoordinator instead of the
    // fan-out or hybrid coordinators.
    plan: NeftaPlan? = null,
    // Invoked after every cached ad, once the delegate has been notified.
    private val onAdCached: () -> Unit = {},
) : IWildFullScreenAdListener, DefaultLifecycleObserver {

    // A separate main-thread scope with its own SupervisorJob, so a failure in one UI task does
    // not cancel the others; it is used for observer registration and high-value notifications.
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Copy-on-write, so the many filter/any/map passes below iterate a stable snapshot even while
    // addToAdsList appends from another thread.
    internal val ads: MutableList<IWildFullScreenAd> = CopyOnWriteArrayList(adsList)
    // Shared retry counter: it is the backoff exponent, the default floor retry count for
    // untracked loads, and the value recorded on each request. It is reset to zero after a long
    // enough background.
    internal var retryCount: Int = 0
    private var cacheJob: Job? = null

    // Re-entry guard for the fan-out cache loop (startFanOutCache).
    internal val isCaching = AtomicBoolean(false)

    private var backgroundedAtMs: Long? = null // ms when the app was last backgrounded; null while in foreground

    val coordinator: CacheCoordinator

    private val backoffLock = Any()
    private var backoffJob: Job? = null
    // Becomes true once any cache start has happened; until then onStart does not trigger
    // foreground loads, so the app does not load on its own before caching was asked for or
    // auto-enabled.
    private val cachingOpened = AtomicBoolean(false)

    val baseDelayMs: Long = cacheConfig.retryBaseDelayMs
    val maxDelayMs: Long = cacheConfig.retryMaxDelayMs
    val shortDelayMs: Long = cacheConfig.retryShortDelayMs
    private val loadBehavior: LoadBehavior = capabilities.loadBehavior

    // Delay chosen by the most recent startCacheWithBackoff call, exposed for inspection.
    @Volatile
    var lastRetryDelayMs: Long = 0
    // Start time shared by all loads in one chain; null means the next load without an explicit
    // start opens a new chain. It is cleared when the app returns after a long background.
    val chainStartedAtMs: AtomicReference<Long?> = AtomicReference(null)
    // True between onStop and onStart; startCache, startFanOutCache and the coordinator callbacks
    // check it to stay idle while the app is in the background.
    internal val isStopped = AtomicBoolean(false)

    // Device memory never changes for the process lifetime, so resolve it once.
    private val totalMemoryMb: Long by lazy { memoryMonitor.getDeviceRoundedMemoryMB() }

    init {
        // A plan takes priority over the configured load behavior; only without a plan does
        // FAN_OUT pick the controller-backed coordinator, and every other behavior gets the hybrid
        // one.
        this.coordinator = if (plan != null) {
            NeftaLoadCoordinator(
                ads = ads,
                adType = adType,
                plan = plan,
                scope = scope,
                callbacks = neftaCallbacks(),
                loadEventListener = loadEventListener,
                clock = clock
            )
        } else if (loadBehavior == LoadBehavior.FAN_OUT) {
            // The fan-out coordinator receives this controller itself, so it drives loads through
            // the controller's public and internal members instead of through a callbacks object.
            CacheControllerCoordinator(this)
        } else {
            HybridLoadCoordinator(
                units = ads,
                config = cacheConfig,
                capabilities = capabilities,
                scope = scope,
                callbacks = hybridCallbacks(),
                loadEventListener = loadEventListener,
                clock = clock
            )
        }

        // Lifecycle observers have to be registered on the main thread.
        uiScope.launch { lifecycleOwner.lifecycle.addObserver(this@WildFullScreenAdCacheController) }
        // Only the constructor's list is wired here; ads added later get their listener in
        // addToAdsList.
        adsList.forEach { ad -> ad.setListener(this) }

        // Reads the config passed in rather than cacheConfig, so auto-caching follows the current
        // WildAdsConfig. When on, it opens caching and starts the first load cycle right away.
        if (this.adsConfig.effectiveCacheConfig().autoCacheVideoAds) {
            cachingOpened.set(true)
            coordinator.onTrigger(LoadTrigger.INITIALIZATION)
        }
    }

    /**
     * Callbacks that let [HybridLoadCoordinator] query this controller's state,
     * run loads and report skipped loads.
     */
    private fun hybridCallbacks(): AdUnitLoader.Callbacks =
        object : AdUnitLoader.Callbacks {
            // These queries read live controller state on every call, so the hybrid coordinator
            // sees stops, on-screen ads and memory pressure as they happen.
            override fun isControllerStopped(): Boolean = isStopped.get()
            override fun isAnyAdOnScreen(): Boolean = this@WildFullScreenAdCacheController.isAnyAdOnScreen()
            override fun isMemoryLimited(): Boolean = memoryMonitor.isMemoryLimitShowForAdTypeReached(adType)
            // Recomputed per call from total memory (resolved once) and current free memory, so
            // the limit can change as free memory changes.
            override fun cachedAdsLimit(): Int? = this@WildFullScreenAdCacheController.cachedAdsLimitForHybrid()
            override fun cacheLimitRecheckIntervalMs(): Long =
                this@WildFullScreenAdCacheController.cacheConfig.memoryLimits.effectiveRecheckIntervalMs()

            // Hybrid loads always record HYBRID as their behavior and pass on the coordinator's
            // own counters and chain start, so the controller's own counter does not feed these
            // requests.
            override suspend fun performLoad(
                ad: IWildFullScreenAd,
                trigger: LoadTrigger,
                retryCount: Int,
                floorRetryCount: Int,
                unitAttemptSeq: Int,
                backoffDelayMs: Long,
                loadOnClose: Boolean,
                chainStartedAtMs: Long
            ): LoadOutcome = this@WildFullScreenAdCacheController.loadAdWithAnalytics(
                ad = ad,
                behavior = LoadBehavior.HYBRID,
                trigger = trigger,
                retryCount = retryCount,
                floorRetryCount = floorRetryCount,
                unitAttemptSeq = unitAttemptSeq,
                backoffDelayMs = backoffDelayMs,
                loadOnClose = loadOnClose,
                chainStartedAtMs = chainStartedAtMs
            )

            override fun cachedAdsCount(): Int = ads.count { it.isReady() }

            override fun onUnitLoadCompleted(loader: AdUnitLoader, success: Boolean) {
            }

            override fun onRetryDue(loader: AdUnitLoader) {
            }

            // Writes an analytics skip with CacheLimitReached for every skip. The debug log line
            // is only built when DEBUG is loggable, which also avoids the extra free-memory query
            // otherwise.
            override fun reportCacheLimitSkip(adUnitId: String, retryCount: Int) {
                if (WildLogger.isLoggable(LogLevel.DEBUG)) {
                    // Free memory is only shown when the free-memory limit is enabled, since only
                    // then does it affect the limit.
                    val freeMemory = if (cacheConfig.memoryLimits.free.enabled) {
                        "free_memory_mb=${memoryMonitor.getDeviceFreeMemoryMB()} "
                    } else {
                        ""
                    }
                    val recheckIntervalMs = cacheConfig.memoryLimits.effectiveRecheckIntervalMs()
                    WildLogger.log(
                        "[Cache] cache limit reached ad_type=$adType ad_unit=$adUnitId max_cached_ads=${cachedAdsLimit()} " +
                            "${freeMemory}recheck_in_ms=$recheckIntervalMs",
                        LogLevel.DEBUG,
                    )
                }
                analytics.cacheSkip(mediationId, adType, AdError.CacheLimitReached(), retryCount, adUnitId)
            }

            // Memory-limit skips are reported to analytics without a log line.
            override fun reportMemorySkip(adUnitId: String, retryCount: Int) {
                analytics.cacheSkip(mediationId, adType, AdError.MemoryLimitReached(), retryCount, adUnitId)
            }
        }

    // Callbacks for the plan-driven coordinator; its loads carry track, floor source and insight
    // data that loadAdWithAnalytics uses to choose the bid floor.
    private fun neftaCallbacks(): NeftaLoadCoordinator.Callbacks =
        object : NeftaLoadCoordinator.Callbacks {
            override fun isAnyAdOnScreen(): Boolean = this@WildFullScreenAdCacheController.isAnyAdOnScreen()
            override fun isControllerStopped(): Boolean = isStopped.get()
            override fun isMemoryLimited(): Boolean = memoryMonitor.isMemoryLimitShowForAdTypeReached(adType)

            // Passes the controller's configured loadBehavior, not a fixed one, so the request
            // records whichever behavior was configured even though the plan drives the loads.
            override suspend fun performLoad(load: NeftaLoadCoordinator.TrackLoad): LoadOutcome =
                this@WildFullScreenAdCacheController.loadAdWithAnalytics(
                    ad = load.ad,
                    behavior = loadBehavior,
                    trigger = load.trigger,
                    retryCount = load.retryCount,
                    // Only fallback floors come from the calculator, so only they consume the floor retry count.
                    floorRetryCount = if (load.floorSource != NeftaFloorSource.FALLBACK) null else load.floorRetryCount,
                    unitAttemptSeq = load.unitAttemptSeq,
                    backoffDelayMs = load.backoffDelayMs,
                    chainStartedAtMs = load.chainStartedAtMs,
                    track = load.track,
                    floorSource = load.floorSource,
                    floor = load.floor,
                    insightResult = load.insightResult,
                    insightLatencyMs = load.insightLatencyMs
                )

            // The coordinator chooses the error, so one path covers every skip reason it reports.
            override fun reportSkip(adUnitId: String, error: AdError, retryCount: Int) {
                analytics.cacheSkip(mediationId, adType, error, retryCount, adUnitId)
            }
        }

    /**
     * Starts a cache cycle for [trigger] unless the app is in the background.
     */
    fun startCache(trigger: LoadTrigger = LoadTrigger.EXPLICIT) {
        // Returns before opening caching, so a start while stopped leaves cachingOpened unchanged
        // and does not cause a later foreground load.
        if (isStopped.get()) return
        cachingOpened.set(true)
        coordinator.onTrigger(trigger)
    }

    /**
     * Schedules a retry of the fan-out cache, replacing any pending retry.
     */
    fun startCacheWithBackoff(useShortDelay: Boolean = false) {
        // The lock makes cancel-and-replace atomic, so at most one backoff job is active and
        // isRetryPending sees a consistent job.
        synchronized(backoffLock) {
            // cancel previous
            backoffJob?.cancel()

            backoffJob = scope.launch {
                // Exponential backoff from baseDelayMs capped at maxDelayMs; shortDelayMs when requested.
                val delayMs = if (useShortDelay) {
                    shortDelayMs
                } else {
                    // Example with base 1000 ms and max 30000 ms: retryCount 0 gives 1000, 3 gives
                    // 8000, 5 gives 32000 which is capped to 30000. The pow result is a Double, so
                    // the cap is taken before converting to Long.
                    min(maxDelayMs.toDouble(), baseDelayMs * 2.0.pow(retryCount)).toLong()
                }
                // Delay and count are updated inside the coroutine, so a job canceled before it
                // runs leaves retryCount untouched.
                lastRetryDelayMs = delayMs
                retryCount++
                delay(delayMs)
                // After the delay, the retry enters the fan-out loop, which repeats the stop,
                // on-screen and memory checks.
                startFanOutCache()
            }
        }
    }

    // The fan-out cycle: it does nothing while stopped or while any ad is showing, backs off while
    // the memory limit is reached, and otherwise starts one parallel pass.
    fun startFanOutCache() {
        if (isStopped.get() || isAnyAdOnScreen()) return
        // On memory pressure this reports a skip and schedules a normal exponential retry, so
        // repeated pressure spaces the checks further apart.
        if (memoryMonitor.isMemoryLimitShowForAdTypeReached(adType)) {
            analytics.cacheSkip(mediationId, adType, AdError.MemoryLimitReached(), retryCount)
            startCacheWithBackoff()
            return
        }
        // The compare-and-set lets only one pass run at a time; a second call while a pass is in
        // flight is dropped, and cacheEveryUnit clears the flag when it ends.
        if (isCaching.compareAndSet(false, true)) {
            cacheEveryUnit()
        }
    }

    // Called when a show finds no ready ad; the miss is always reported, but a new load is only
    // triggered if no backoff retry is waiting.
    private fun cacheMiss() {
        analytics.cacheMiss(mediationId, adType)
        // A pending backoff retry will load again; do not start a second cycle.
        if (isRetryPending()) {
            return
        }
        coordinator.onTrigger(LoadTrigger.CACHE_MISS)
    }

    internal fun isRetryPending(): Boolean {
        synchronized(backoffLock) {
            return backoffJob?.isActive == true
        }
    }

    // Each displayed ad's eCPM feeds the floor calculator, which later floors are computed from.
    override fun onAdDisplayed(ad: WildAdInfo, isExpired: Boolean) {
        bidFloorCalculator.recordLatestECPMImpression(adType, ad.ecpm)
    }

    // Order matters: the review guard sees the ad first, then the delegate, then onAdCached,
    // matching the constructor's note that onAdCached runs after the delegate.
    override fun onAdLoaded(ad: WildAdInfo) {
        storeReviewGuard?.onFullScreenAdCached(ad)
        adsDelegate?.adCached(ad)
        onAdCached()
    }

    // Paid impressions feed the ceiling calculator, which sets later bid ceilings.
    override fun onAdImpressionPaid(ad: WildAdInfo) {
        bidCeilingCalculator.recordLatestECPMPaid(adType, ad.ecpm)
    }

    override fun onAdClicked(ad: WildAdInfo) {
    }

    override fun onAdRewarded(ad: WildAdInfo) {
    }

    /**
     * A creative blocked at show time refuses the show on its unit; one blocked
     * in the cache is reported and its unit loads again.
     */
    override fun onCreativeBlocked(block: CreativeBlock, ad: WildAdInfo?) {
        // At show time only the coordinator is told, so it can handle the refused unit; no
        // analytics event is written here and nothing is reloaded directly.
        if (block.stage == CreativeBlockStage.SHOW) {
            ad?.let {
                coordinator.onShowRefused(it.adUnitId)
            }
            return
        }
        // Stages other than SHOW and CACHED are ignored. With a null ad, a cached block is still
        // reported but no reload is possible.
        if (block.stage == CreativeBlockStage.CACHED) {
            analytics.creativeBlocked(block, mediationId, adType, ad?.adUnitId, ad)
            ad?.let {
                // Launched because loadSpecificAdUnit suspends and this callback does not.
                scope.launch {
                    loadSpecificAdUnit(it.adUnitId)
                }
            }
        }
    }

    // Both a normal close and a failed display end the show on that unit; the trigger tells the
    // coordinator why it should reload.
    override fun onAdClosed(ad: WildAdInfo) {
        coordinator.onAdShowFinished(ad.adUnitId, LoadTrigger.RELOAD_AFTER_CLOSE)
    }

    override fun onAdDisplayFailed(error: AdError, ad: WildAdInfo) {
        coordinator.onAdShowFinished(ad.adUnitId, LoadTrigger.RELOAD_AFTER_DISPLAY_FAILURE)
    }

    // Builds a request for an expired ad's background reload, keeping the expired ad's floor and
    // raw eCPM and linking its cache attempt id. The chain starts now, apart from any running
    // chain.
    override fun onExpiredAdReloaded(reload: ExpiredAdReload) {
        val request = CacheRequest(
            adUnitId = reload.expired.adUnitId,
            adType = adType,
            attemptId = UUID.randomUUID(),
            chainStartedAtMs = clock.nowMs(),
            ssid = mediationId.toString(),
            loadBehavior = loadBehavior,
            bidFloor = reload.expired.bidFloor,
            bidFloorParams = null,
            rawEcpmInterstitialFloor = reload.expired.ecpmBase,
            startTimestamp = clock.nowMs(),
            trigger = LoadTrigger.EXPIRED_RELOAD,
            expiredCacheAttemptId = reload.expired.cacheAttemptId,
        )
        when (reload) {
            is ExpiredAdReload.Filled -> {
                val reloaded = reload.reloaded
                // Only when the reload really replaced the expired ad does it get this request's
                // attempt id and a fresh cached time; otherwise its existing stamps stay as they
                // are.
                if (reload.actedOn) {
                    reloaded.cacheAttemptId = request.attemptId.toString()
                    reloaded.cachedAtMs = clock.nowMs()
                }
                request.adInfo = reloaded
                request.replacedExpiredAd = reload.actedOn
                stampMultipliers(request = request, ad = reloaded)
                request.revenue = reloaded.revenue
                request.provider = reloaded.adNetworkName
                request.result = CacheResult.SUCCESS
                request.finishTimestamp = clock.nowMs()
                emitExpiredReloadEvent(
                    reload,
                    "filled replaced_expired_ad=${reload.actedOn} ad_network=${reloaded.adNetwork.rawValue}"
                )
                analytics.cacheSuccess(request, reloaded)
                // A high-value notice is only sent for an ad that actually entered the cache.
                if (reload.actedOn) {
                    notifyIfHighValue(ad = reloaded)
                }
            }

            is ExpiredAdReload.Failed -> {
                stampMultipliers(request = request, ad = null)
                request.result = CacheResult.FAIL
                request.error = reload.error
                emitExpiredReloadEvent(reload, "failed dropped=${reload.actedOn} error=${reload.error.errorCode()}")
                analytics.cacheFail(request, reload.error)
                // If the failed reload dropped the expired ad, the slot is now empty, so a reload
                // is triggered; otherwise the expired ad stays and nothing is loaded.
                if (reload.actedOn) {
                    coordinator.onTrigger(LoadTrigger.RELOAD_AFTER_EXPIRY_FAILURE)
                }
            }
        }
    }

    private fun emitExpiredReloadEvent(reload: ExpiredAdReload, details: String) {
        loadEventListener.onLoadEvent(LoadEvent(adType, reload.expired.adUnitId, "expired-reload", details))
    }

    // The new config is stored before the check so later reads such as high-value thresholds use
    // it. A trigger only happens when auto-caching is on and the app is in the foreground.
    fun onConfigurationChanged(adsConfig: WildAdsConfig) {
        this.adsConfig = adsConfig
        if (this.adsConfig.effectiveCacheConfig().autoCacheVideoAds && !isStopped.get()) {
            cachingOpened.set(true)
            coordinator.onTrigger(LoadTrigger.CONFIG_CHANGE)
        }
    }

    // Leaving the stop flag cleared first means any trigger fired below is not ignored by the
    // coordinator's stopped checks.
    override fun onStart(owner: LifecycleOwner) {
        isStopped.set(false)
        val backgroundedAt = backgroundedAtMs
        val wasBackgrounded = backgroundedAt != null
        // With no recorded background, as on the first start, the duration is taken as
        // Long.MAX_VALUE so the reset branch below always applies.
        val backgroundDurationMs = if (backgroundedAt != null) clock.nowMs() - backgroundedAt else Long.MAX_VALUE
        backgroundedAtMs = null
        if (cachingOpened.get()) {
            // A long enough background resets the backoff and starts a new chain.
            if (backgroundDurationMs >= cacheConfig.foregroundBackoffResetMs) {
                retryCount = 0
                // The chain anchor is only cleared after a real background, so the first start
                // keeps any anchor already set.
                if (wasBackgrounded) {
                    chainStartedAtMs.set(null)
                }
                coordinator.onTrigger(LoadTrigger.APP_FOREGROUND)
                return
            }
            if (!isRetryPending()) {
                coordinator.onTrigger(LoadTrigger.APP_FOREGROUND)
            }
        }
    }

    // The stop flag is set before the coordinator is told, so loads that check it from then on see
    // the app as stopped.
    override fun onStop(owner: LifecycleOwner) {
        isStopped.set(true)
        backgroundedAtMs = clock.nowMs()
        coordinator.onStop()
    }

    // Appends, wires the listener, then registers with the coordinator, so the unit's events are
    // already routed here when the coordinator first sees it.
    fun addToAdsList(ad: IWildFullScreenAd) {
        ads.add(ad)
        ad.setListener(this)
        coordinator.onUnitRegistered(ad)
    }

    /**
     * Host-initiated load request for one specific ad unit. Routes through the
     * CacheCoordinator as an `EXPLICIT` trigger.
     */
    suspend fun loadSpecificAdUnit(adUnitId: String) {
        coordinator.requestUnit(adUnitId, LoadTrigger.EXPLICIT)
    }

    /** True when every slot in this controller has a cached ad. */
    internal fun areAllAdsReady(): Boolean = ads.all { it.isReady() }

    /** Configured ad unit ids. */
    fun getAdUnitIds(): List<String> = ads.map { it.adUnitConfig.adUnitId }

    // True if at least one unit holds a ready ad, unlike areAllAdsReady which needs every unit.
    fun isAdReady(): Boolean = ads.any { it.isReady() }

    // Any unit on screen blocks fan-out passes and is reported to the coordinators through the
    // callbacks.
    fun isAnyAdOnScreen(): Boolean = ads.any { it.isOnScreen() }

    /** The ready ad with the highest effective score. */
    internal fun getCandidateAd(): IWildFullScreenAd? =
        ads.filter { it.isReady() }.maxByOrNull { ecpmMultiplierCalculator.getEffectiveScore(it.getAdInfo()) }

    /** Ready ads, best effective score first; none ready counts as a cache miss. */
    fun getOrderedCandidatesAds(): List<IWildFullScreenAd> {
        val candidates = ads.filter { it.isReady() }
            .sortedByDescending { ecpmMultiplierCalculator.getEffectiveScore(it.getAdInfo()) }
        if (candidates.isEmpty()) {
            cacheMiss()
        }
        return candidates
    }

    fun getLoadStateSnapshots(): List<AdUnitLoadStateSnapshot> = coordinator.snapshots()

    // Only the hybrid and plan-driven paths use cache limits, so fan-out returns null. Free memory
    // is read once so the snapshot's limit and free-memory fields agree.
    fun getCacheLimitDebugSnapshot(): CacheLimitDebugSnapshot? {
        if (loadBehavior == LoadBehavior.FAN_OUT) return null
        val deviceFreeMemoryMb = memoryMonitor.getDeviceFreeMemoryMB()
        val memoryLimits: MemoryLimitsConfig = cacheConfig.memoryLimits
        return CacheLimitDebugSnapshot(
            adType,
            memoryLimits.total.enabled || memoryLimits.free.enabled,
            memoryLimits.maxCachedAds(adType, { totalMemoryMb }, { deviceFreeMemoryMb }),
            deviceFreeMemoryMb,
            cacheConfig.memoryLimits.effectiveRecheckIntervalMs(),
        )
    }

    // The hybrid label carries the serial initial count and the parallel cap, e.g. M2 and N3 give
    // "HYBRID M2/N3".
    fun loadBehaviorLabel(): String = when (loadBehavior) {
        LoadBehavior.HYBRID -> "HYBRID M${cacheConfig.serialInitialLoadCount}/N${cacheConfig.maxParallelLoads}"
        LoadBehavior.FAN_OUT -> loadBehavior.analyticsValue
    }

    internal fun summedAds(): List<AnalyticsSummedAd> =
        ads.map { AnalyticsSummedAd(it, ecpmMultiplierCalculator.ecpmMultiplier(it.getAdInfo())) }

    // Total memory is passed lazily from the cached value; free memory is passed as a function
    // reference, so the limit uses a fresh reading.
    private fun cachedAdsLimitForHybrid(): Int? =
        cacheConfig.memoryLimits.maxCachedAds(adType, { totalMemoryMb }, memoryMonitor::getDeviceFreeMemoryMB)

    // Loads every unit that can load and is not ready, all at once in child coroutines; the
    // finally block clears isCaching even if the job is canceled or a load throws. A pass with a
    // failure backs off (the short delay when a floored load failed without a connection error);
    // a pass without one starts the retry chain over.
    private fun cacheEveryUnit() {
        cacheJob = scope.launch {
            val outcomes = try {
                ads.filter { it.canLoad && !it.isReady() }
                    .map { ad -> async { loadAdWithAnalytics(ad = ad, behavior = LoadBehavior.FAN_OUT) } }
                    .awaitAll()
            } finally {
                isCaching.set(false)
            }
            if (outcomes.any { it.hasFailure }) {
                startCacheWithBackoff(outcomes.none { it.isConnectionError } && outcomes.any { it.hasBidFloor })
            } else {
                retryCount = 0
                chainStartedAtMs.set(null)
            }
        }
    }

    // Returns the applied floor level, the calculator params and the raw floor value. Units not
    // enabled for bid floors get all nulls and are left unchanged.
    private fun calculateAndSetBidFloor(ad: IWildFullScreenAd, retryCount: Int): Triple<Double?, BidFloorParams?, Double?> {
        if (!ad.adUnitConfig.isEnabledWithBidFloor) {
            return Triple(null, null, null)
        }

        val params = bidFloorCalculator.getParams(adType)
        val result: Pair<Double?, Double?> =
            bidFloorCalculator.calculateBidFloor(adType, retryCount) ?: Pair(null, null)

        // Both parts are null when the calculator returns no result.
        val (floorValue, level) = result

        // The floor is only set on the ad when both parts exist and the level passes the zero
        // check; in every rejected case the raw value is still returned for analytics, while the
        // level is null.
        if (floorValue != null && level != null) {
            // A zero floor is only applied when the config allows it.
            if (level <= 0.0 && !params.bidFloorConfig.allowZeroBidFloor) {
                return Triple(null, params, floorValue)
            }
            ad.setBidFloor(floorValue, level)
            return Triple(level, params, floorValue)
        } else {
            return Triple(null, params, floorValue)
        }
    }

    /** Warns when a positive bid ceiling does not exceed the bid floor. */
    private fun warnOnEmptyPriceBand(bidCeiling: Double?, bidFloor: Double?, adUnitId: String) {
        // A missing or non-positive ceiling counts as no ceiling, so no warning. A missing floor
        // is treated as 0.0, so e.g. ceiling 0.5 with floor 0.8 warns, and ceiling 0.5 with no
        // floor does not.
        if (bidCeiling == null || bidCeiling <= 0.0) return
        if (bidCeiling <= (bidFloor ?: 0.0)) {
            WildLogger.log(
                "[Load] bid ceiling is at or below the bid floor, so the price band is empty " +
                    "ad_type=$adType ad_unit=$adUnitId",
                LogLevel.WARNING,
            )
        }
    }

    // With a null ad the calculator still returns multipliers, so failed requests record them too.
    private fun stampMultipliers(request: CacheRequest, ad: WildAdInfo?) {
        val multipliers = ecpmMultiplierCalculator.multipliersFor(ad)
        request.creativeMultiplier = multipliers.creative
        request.adNetMultiplier = multipliers.adNet
        request.ecpmMultiplier = multipliers.ecpm
    }

    private fun notifyIfHighValue(ad: WildAdInfo) {
        // Ads below the configured minimum revenue are skipped; the delegate is called on the main
        // thread.
        if (ad.revenue < adsConfig.highValueAdConfig.effectiveMinRevenueUsd) return
        WildLogger.log("[Cache] high-value ad cached ad_type=$adType ad_unit=${ad.adUnitId}", LogLevel.DEBUG)
        uiScope.launch {
            adsDelegate?.highValueAdCached(ad)
        }
    }

    // Runs one load of one unit and reports it: chooses the floor, sets the ceiling, anchors the
    // chain, records start, then success or failure. Every coordinator calls it, and its
    // LoadOutcome is what they use to decide retries and floors.
    suspend fun loadAdWithAnalytics(
        ad: IWildFullScreenAd,
        behavior: LoadBehavior,
        trigger: LoadTrigger? = null,
        retryCount: Int? = null,
        floorRetryCount: Int? = null,
        unitAttemptSeq: Int? = null,
        backoffDelayMs: Long? = null,
        loadOnClose: Boolean? = null,
        chainStartedAtMs: Long? = null,
        track: NeftaTrack? = null,
        floorSource: NeftaFloorSource? = null,
        floor: Double? = null,
        insightResult: NeftaInsightResult? = null,
        insightLatencyMs: Long? = null,
    ): LoadOutcome {
        val ecpmInterstitialFloorRound: Double?
        val bidFloorParams: BidFloorParams?
        val rawEcpmInterstitialFloor: Double?
        // NEFTA tracks override the calculator: BACKFILL loads without a floor,
        // FALLBACK uses the calculator, any other track bids the provided floor.
        if (track == null) {
            val floorTriple = this.calculateAndSetBidFloor(ad, floorRetryCount ?: this.retryCount)
            ecpmInterstitialFloorRound = floorTriple.first
            bidFloorParams = floorTriple.second
            rawEcpmInterstitialFloor = floorTriple.third
        } else if (track == NeftaTrack.BACKFILL) {
            ecpmInterstitialFloorRound = null
            bidFloorParams = null
            rawEcpmInterstitialFloor = null
            // A backfill load clears any floor left on the provider by an earlier load on the same
            // unit.
            ad.setProviderBidFloor(null)
        } else if (floorSource == NeftaFloorSource.FALLBACK) {
            val floorTriple = this.calculateAndSetBidFloor(ad, floorRetryCount ?: 0)
            ecpmInterstitialFloorRound = floorTriple.first
            bidFloorParams = floorTriple.second
            rawEcpmInterstitialFloor = floorTriple.third
            // The calculator only sets a floor when it has one, so a leftover provider floor is
            // cleared when none applies.
            if (ecpmInterstitialFloorRound == null) {
                ad.setProviderBidFloor(null)
            }
        } else {
            // Provided floors are bid as given with no params or raw value; a null floor here also
            // clears the provider floor.
            ad.setProviderBidFloor(floor)
            ecpmInterstitialFloorRound = floor
            bidFloorParams = null
            rawEcpmInterstitialFloor = null
        }
        // A floor counts as active only when it is above zero, so a null or zero floor both give
        // false.
        val ecpmFloorActive = (ecpmInterstitialFloorRound ?: 0.0) > 0.0
        val ecpmInterstitialBidCeiling = bidCeilingCalculator.calculateBidCeiling(adType, ad.adUnitConfig.adUnitId)
        warnOnEmptyPriceBand(ecpmInterstitialBidCeiling, ecpmInterstitialFloorRound, ad.adUnitConfig.adUnitId)
        ad.setBidCeiling(ecpmInterstitialBidCeiling)

        val timeStamp = clock.nowMs()
        // Parallel loaders of one chain share the anchor set by the first of them.
        val chainStart: Long = chainStartedAtMs ?: run {
            while (!this.chainStartedAtMs.compareAndSet(null, timeStamp) && this.chainStartedAtMs.get() == null) {
            }
            // Falls back to this load's own time if the anchor was cleared again before the read.
            this.chainStartedAtMs.get() ?: timeStamp
        }
        val request = CacheRequest(
            adUnitId = ad.adUnitConfig.adUnitId,
            adType = adType,
            attemptId = UUID.randomUUID(),
            chainStartedAtMs = chainStart,
            ssid = mediationId.toString(),
            loadBehavior = behavior,
            bidFloor = ecpmInterstitialFloorRound,
            bidFloorParams = bidFloorParams,
            rawEcpmInterstitialFloor = rawEcpmInterstitialFloor,
            bidCeiling = ecpmInterstitialBidCeiling,
            bidCeilingParams = bidCeilingCalculator.getParams(ad.adUnitConfig.adUnitId),
            startTimestamp = timeStamp,
            retryCount = retryCount ?: this.retryCount,
            trigger = trigger,
            unitAttemptSeq = unitAttemptSeq,
            backoffDelayMs = backoffDelayMs,
            loadOnClose = loadOnClose,
            floorRetryCount = floorRetryCount,
            track = track,
            floorSource = floorSource,
            insightResult = insightResult,
            insightLatencyMs = insightLatencyMs,
        )
        // Start is reported before the suspending load, so every start event comes before its
        // success or failure event.
        analytics.cacheStart(request)
        val outcome = ad.load()
        request.apsBid = ad.getLastApsBidOutcome()
        // A creative block from the load is reported with this attempt's id and kept on the
        // request whether the load succeeded or failed.
        val lastCreativeBlock = ad.getLastCreativeBlock()
        if (lastCreativeBlock != null) {
            analytics.creativeBlocked(
                lastCreativeBlock, mediationId, adType, ad.adUnitConfig.adUnitId,
                lastCreativeBlock.adInfo, request.attemptId.toString(),
            )
        }
        request.creativeBlock = lastCreativeBlock

        var failed = false
        var connectionError = false
        var errorCode: String? = null
        if (outcome is AdResult.Success) {
            val ad2 = outcome.value as WildAdInfo
            request.creativeAnalysis = ad.getLastCreativeAnalysis()
            // The cached ad is stamped with this attempt's id, cache time and ceiling, so later
            // show and expiry events can be linked to this request.
            ad2.cacheAttemptId = request.attemptId.toString()
            ad2.cachedAtMs = clock.nowMs()
            ad2.bidCeiling = ecpmInterstitialBidCeiling
            request.adInfo = ad2
            stampMultipliers(request = request, ad = ad2)
            request.revenue = ad2.revenue
            request.provider = ad2.adNetworkName
            request.result = CacheResult.SUCCESS
            request.finishTimestamp = clock.nowMs()

            // Cached eCPMs feed both calculators, which set the floors and ceilings of later
            // loads.
            bidFloorCalculator.recordLatestECPMCached(adType, ad2.ecpm)
            bidCeilingCalculator.recordCeilingEcpmCached(adType, ad2.ecpm)

            analytics.cacheSuccess(request, ad2)
            notifyIfHighValue(ad = ad2)
        }
        if (outcome is AdResult.Failure) {
            val adError = outcome.error
            stampMultipliers(request = request, ad = null)
            request.result = CacheResult.FAIL
            request.error = adError
            analytics.cacheFail(request, adError)
            failed = true
            errorCode = adError.errorCode()
            if (adError.isConnectionError) {
                connectionError = true
            }
        }
        // Keeping the floor is only requested for connection errors, and only when the ad type's
        // floor config allows it, so a network drop does not count as a price miss.
        val preserveBidFloor =
            connectionError && adsConfig.bidFloorConfigFor(adType).preserveBidFloorOnConnectionError
        return LoadOutcome(
            failed,
            connectionError,
            ecpmFloorActive,
            ecpmInterstitialFloorRound,
            rawEcpmInterstitialFloor,
            errorCode,
            preserveBidFloor,
        )
    }

    /** Loads [adUnitId] on the fan-out path if it can load and holds no ready ad. */
    internal suspend fun fanOutLoadSpecificAdUnit(adUnitId: String) {
        val slot = ads.firstOrNull { it.adUnitConfig.adUnitId == adUnitId } ?: return
        if (!slot.canLoad || slot.isReady()) return
        loadAdWithAnalytics(ad = slot, behavior = LoadBehavior.FAN_OUT)
    }
}
