/*
 * Coordinates ad mediation for an app. At initialize it builds the configured mediation adapter
 * and its helper controllers, wraps the adapter's interstitial and rewarded units in two
 * full-screen cache controllers, and drives one SDK-created banner plus any number of
 * container-hosted banners. For each full-screen opportunity, the strategy list evaluates it and
 * yields a plan, which the show executor presents while banners are paused. Most members stay null
 * until initialize completes, so each public call checks them and then does nothing, reports
 * not-initialized, or records the request for initialize to replay. Configuration changes fan out
 * to every component that initialize created.
 */
package adsmanager.core.mediation

import adsmanager.core.adquality.IAdQualityMonitor
import adsmanager.core.adquality.NoOpAdQualityMonitor
import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.BannerViewOpportunity
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAdSize
import adsmanager.core.api.BannerPositions
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.AdStrategyBlocks
import adsmanager.core.configuration.BackToBackConfig
import adsmanager.core.configuration.InterstitialPlacementConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.RewardedPlacementConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.debug.BannerAdjustedDebugSnapshot
import adsmanager.core.debug.ForcedAdBehavior
import adsmanager.core.debug.SdkDebugHooks
import adsmanager.core.internal.BidCeilingCalculator
import adsmanager.core.internal.EcpmMultiplierCalculator
import adsmanager.core.internal.IBidCeilingCalculator
import adsmanager.core.internal.IBidFloorCalculator
import adsmanager.core.internal.IEcpmMultiplierCalculator
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.LoadTimelineRecorder
import adsmanager.core.internal.LoadTrigger
import adsmanager.core.mediation.appharbr.AppHarbrController
import adsmanager.core.mediation.aps.ApsController
import adsmanager.core.mediation.forceclose.ForceCloseController
import adsmanager.core.mediation.headless.HeadlessMediationAdapter
import adsmanager.core.mediation.nefta.NeftaController
import adsmanager.core.mediation.none.NoAdsMediationAdapter
import adsmanager.core.mediation.strategies.BackToBackAdStrategy
import adsmanager.core.mediation.strategies.BannerAdjustedAdStrategy
import adsmanager.core.mediation.strategies.DefaultAdStrategy
import adsmanager.core.mediation.strategies.DurationAdjustedAdStrategy
import adsmanager.core.mediation.strategies.IFullScreenAdStrategy
import adsmanager.core.mediation.strategies.StoreReviewGuard
import adsmanager.core.mediation.strategies.StrategyDecision
import adsmanager.core.mediation.strategies.StrategySelector
import adsmanager.core.mediation.strategies.SwapAdStrategy
import adsmanager.core.mediation.wildMediation.WildMediationAdapter
import adsmanager.core.telemetry.AdsTelemetry
import adsmanager.core.telemetry.NoOpAdsTelemetry
import adsmanager.core.utils.WildLogger

import android.app.Activity
import android.content.ContextWrapper
import android.view.ViewGroup
import android.webkit.WebSettings

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tennis.ads.PendingHostedBanner

/** The default [IMediationController]. */
class MediationController internal constructor(
    private val platformWrapper: IPlatformWrapper,
    private val adsAnalytics: IAnalyticsReporter,
    private val activity: Activity,
    private val memoryMonitor: IMemoryMonitor,
    private val bidFloorCalculator: IBidFloorCalculator,
    private val bidCeilingCalculator: IBidCeilingCalculator = BidCeilingCalculator(adsAnalytics),
    private val ecpmMultiplierCalculator: IEcpmMultiplierCalculator = EcpmMultiplierCalculator(),
    /** Decides whether a banner placement may show; a non-null error refuses it. */
    private val bannerGate: (String) -> AdError?,
    private val telemetry: AdsTelemetry = NoOpAdsTelemetry.INSTANCE,
    private val uiScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
    internal val asyncScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val lifecycleOwner: LifecycleOwner = ProcessLifecycleOwner.get(),
    /** The mediation factories available on this build. */
    private val mediationFactories: List<IWildMediationAdapterFactory> = MediationAvailability.installedFactories,
    internal val forceCloseController: ForceCloseController = ForceCloseController(),
    private val currentActivityTracker: CurrentActivityTracker =
        CurrentActivityTracker(activity.application),
    private val neftaControllerFactory: () -> NeftaController =
        { NeftaController(activity, adsAnalytics) },
    private val createAppHarbrController: () -> AppHarbrController = {
        AppHarbrController(activity, telemetry = telemetry)
    },
    private val adQuality: IAdQualityMonitor = NoOpAdQualityMonitor.INSTANCE,
) : IMediationController {

    // Set by initialize and replaced by onConfigurationChanged, even before initialization
    // finishes.
    private var adsConfig: WildAdsConfig? = null
    // Set only by initialize, which passes it to the cache and banner controllers it builds there.
    private var adsDelegate: IAdsDelegate? = null
    // Read only when a factory-built adapter is created, so it reaches that adapter only if
    // setMetadata ran before initialize.
    private var metadata: IWildAdsMetadata? = null

    // Both caches are created together in initialize and are null before it; the public readiness
    // and load calls test for that.
    internal var interstitialController: WildFullScreenAdCacheController? = null
    internal var rewardedController: WildFullScreenAdCacheController? = null

    // Evaluated in this order by selectStrategy; while null, showFullScreenAd fails as not
    // initialized.
    private var adStrategies: List<IFullScreenAdStrategy>? = null
    // The same instances held in adStrategies, kept separately so the debug snapshot can preview
    // them.
    private var bannerAdjustedStrategy: BannerAdjustedAdStrategy? = null
    private var durationAdjustedStrategy: DurationAdjustedAdStrategy? = null
    // Shared by both cache controllers and three strategies; its swap-blocking checks also gate
    // the readiness fallbacks below.
    private var storeReviewGuard: StoreReviewGuard? = null
    /** The active mediation plug; null until [initialize] runs. */
    private var mediationAdapter: IWildMediationAdapter? = null

    // Filled by preInitializeWebView; null until the first resolution finishes.
    internal var userAgent: String? = null

    // Built only when the mediation is not NONE; each one present receives onConfigurationChanged.
    private var apsController: ApsController? = null
    private var neftaController: NeftaController? = null
    private var appHarbrController: AppHarbrController? = null

    // Presents full-screen plans; it is built last in initialize, so a non-null executor means
    // initialization is complete.
    private var showExecutor: FullScreenShowExecutor? = null
    // The SDK-owned banner, built at init when the global-banner config is enabled and the adapter
    // supplies an ad.
    internal var bannerController: BannerController? = null
    // The positions the caller last asked for; stored by showBanner so initialize can show the
    // banner there, and cleared by hideBanner.
    private var bannerPreferredPositions: BannerPositions? = null

    /** Hosted banners: container-owned banners, one controller per placement. */
    internal val hostedBanners = ConcurrentHashMap<String, BannerController>()
    // Guards the pending queue, the ready flag, the refusal and controller creation, so no request
    // can be queued after the queue was drained.
    private val hostedBannersLock = Any()
    /** Hosted banner requests that arrived before [initialize] completed. */
    private val pendingHostedBanners = LinkedHashMap<String, PendingHostedBanner>()
    // Set under the lock at the end of initialize; once it is true, showHostedBanner builds
    // controllers directly instead of queuing.
    @Volatile private var hostedBannersReady = false
    // Once set, every pending and later hosted banner request is refused with this error; nothing
    // here clears it.
    private var hostedBannersRefusal: AdError? = null
    /** True when the SDK-created banner could not be built at init. */
    @Volatile private var sdkBannerUnavailable = false

    // Both caches call it through a lambda that reads this field, so setOnFullScreenAdCached can
    // replace the listener after the caches exist.
    private var fullScreenAdCachedListener: () -> Unit = {}

    // One recorder shared by both caches, so getLoadTimeline shows interstitial and rewarded loads
    // on a single timeline.
    private val loadTimelineRecorder = LoadTimelineRecorder()

    /** Cache requested before initialize(); replayed at init. */
    private var videoCachingRequestedBeforeInit = false

    // Starts user-agent resolution as soon as the controller exists; initialize calls it again,
    // which does no further work if userAgent is already set.
    // The impression tracker's foreground time and banner clock follow the app's process
    // lifecycle; observers are added on the main thread.
    init {
        uiScope.launch { preInitializeWebView() }
        uiScope.launch { lifecycleOwner.lifecycle.addObserver(ImpressionSessionTracker.INSTANCE) }
    }

    // Stores the config and delegate. Unless the mediation is NONE, it first starts the helpers:
    // the controller from createAppHarbrController, then ApsController and NeftaController. It
    // then waits for the first to be ready. After that it builds and initializes the adapter,
    // resolves cache settings and bid bounds, and builds both caches and the optional SDK banner.
    // Finally it replays queued hosted banners and builds the strategies and the show executor.
    // Throws MediationNotAvailable when no installed factory matches the mediation id.
    @Throws(AdError.MediationNotAvailable::class)
    override suspend fun initialize(adsConfig: WildAdsConfig, adsDelegate: IAdsDelegate?) {
        this.adsConfig = adsConfig
        this.adsDelegate = adsDelegate
        if (adsConfig.mediation != MediationId.NONE) {
            preInitializeWebView()
            val appHarbr = createAppHarbrController().also { appHarbrController = it }
            adsAnalytics.setAppHarbrParams { appHarbr.getSessionAnalyticsParams() }
            // The start call runs on the main dispatcher and is skipped when the config has no
            // appHarbrConfig; awaitReady below still runs in that case.
            adsConfig.appHarbrConfig?.let { cfg ->
                withContext(Dispatchers.Main) { appHarbr.start(cfg, adsConfig.mediation) }
            }
            // Created before the adapter, because factory-built adapters receive this controller
            // in their dependencies.
            ApsController(activity, telemetry = telemetry).also { controller ->
                controller.initialize(adsConfig, adsConfig.mediation)
                apsController = controller
            }
            // Started here so its plan is available when the cache controllers are built below.
            neftaController =
                neftaControllerFactory().apply { start(adsConfig) }
            // Suspends initialize until the controller is ready, so the adapter created below is
            // given the guard of a started controller.
            appHarbr.awaitReady()
        }
        // Runs for every mediation, NONE included, so an adapter always exists after this point.
        val mediation = createMediationAdapter(adsConfig)
        mediationAdapter = mediation
        adsAnalytics.setMediationAdapter(mediation)
        // Resolved against what the adapter can load, and shared by both cache controllers.
        val cacheSettings =
            CacheConfigValidator.resolve(adsConfig, mediation.loadCapabilities, mediation.id, adsAnalytics)
        // The bid calculators learn the load behavior and the mediation before any cache exists,
        // so the first loads already use them.
        bidFloorCalculator.onLoadBehaviorResolved(mediation.loadCapabilities.loadBehavior)
        bidCeilingCalculator.onConfigurationChanged(adsConfig)
        bidCeilingCalculator.onMediationResolved(mediation.id)
        // The adapter is initialized before any ad object is requested from it below.
        mediation.initialize()

        // Null when the mediation is NONE, because no NeftaController is created then.
        val neftaPlan = neftaController?.plan()
        val guard = StoreReviewGuard(adsConfig).also { this.storeReviewGuard = it }
        // The two caches get the same dependencies apart from their ad list and AdType; both share
        // the bid calculators, guard, recorder and cached-ad listener.
        val interstitial = WildFullScreenAdCacheController(
            adsList = mediation.createInterstitialAds(),
            bidFloorCalculator = bidFloorCalculator,
            bidCeilingCalculator = bidCeilingCalculator,
            adType = AdType.INTERSTITIAL,
            adsConfig = adsConfig,
            mediationId = mediation.id,
            analytics = adsAnalytics,
            memoryMonitor = memoryMonitor,
            adsDelegate = adsDelegate,
            lifecycleOwner = lifecycleOwner,
            scope = asyncScope,
            cacheConfig = cacheSettings,
            capabilities = mediation.loadCapabilities,
            loadEventListener = loadTimelineRecorder,
            ecpmMultiplierCalculator = ecpmMultiplierCalculator,
            storeReviewGuard = guard,
            plan = neftaPlan,
            onAdCached = { fullScreenAdCachedListener() },
        )
        interstitialController = interstitial
        val rewarded = WildFullScreenAdCacheController(
            adsList = mediation.createRewardedAds(),
            bidFloorCalculator = bidFloorCalculator,
            bidCeilingCalculator = bidCeilingCalculator,
            adType = AdType.REWARDED,
            adsConfig = adsConfig,
            mediationId = mediation.id,
            analytics = adsAnalytics,
            memoryMonitor = memoryMonitor,
            adsDelegate = adsDelegate,
            lifecycleOwner = lifecycleOwner,
            scope = asyncScope,
            cacheConfig = cacheSettings,
            capabilities = mediation.loadCapabilities,
            loadEventListener = loadTimelineRecorder,
            ecpmMultiplierCalculator = ecpmMultiplierCalculator,
            storeReviewGuard = guard,
            plan = neftaPlan,
            onAdCached = { fullScreenAdCachedListener() },
        )
        rewardedController = rewarded

        // Replays a startCachingVideoAds call that arrived while both caches were still null.
        if (videoCachingRequestedBeforeInit) {
            interstitial.startCache(LoadTrigger.MANUAL_CACHE_START)
            rewarded.startCache(LoadTrigger.MANUAL_CACHE_START)
        }

        // The SDK banner uses the fixed placement id global-banner for both its config and its
        // bannerGate check.
        val bannerConfig = adsConfig.getSpecificBannerConfig("global-banner")
        if (bannerConfig.enabled) {
            // createBannerAd may return null; bannerController then stays null and the SDK banner
            // is marked unavailable below.
            mediation.createBannerAd()?.let { ad ->
                bannerController = BannerController(
                    ad,
                    adsAnalytics,
                    adsConfig,
                    currentActivityTracker.foregroundActivity ?: activity,
                    memoryMonitor,
                    bidCeilingCalculator,
                    mediation.id,
                    gamePositions = bannerPreferredPositions,
                    adsDelegate = adsDelegate,
                    bannerGate = { bannerGate("global-banner") },
                    currentActivityProvider = { currentActivityTracker.foregroundActivity },
                    isFullScreenAdShowing = { isShowingFullScreenAd() },
                    scope = asyncScope,
                    adQuality = adQuality,
                )
                // With automatic display off, the banner is shown now only if showBanner stored
                // positions before init; otherwise it waits for a later showBanner.
                if (!bannerConfig.enableAutomaticDisplay) {
                    bannerPreferredPositions?.let { bannerController?.showBanner(it) }
                }
            }
            // Updated only when the banner config is enabled; with it disabled the flag keeps its
            // value and showBanner has nothing to show.
            sdkBannerUnavailable = bannerController == null
        }
        // Setting ready and draining the queue happen in one lock, so a concurrent
        // showHostedBanner either queues before the drain or sees ready after it. The replay runs
        // outside the lock because showHostedBanner takes the lock again.
        val pending = synchronized(hostedBannersLock) {
            hostedBannersReady = true
            val pending = pendingHostedBanners.toMap()
            pendingHostedBanners.clear()
            pending
        }
        replayPendingHostedBanners(pending)
        // Repeated in onConfigurationChanged so that every later config is checked and applied
        // too.
        AdStrategyBlocks.INSTANCE.warnUnrecognizedTokens(adsConfig.adNetworksBlockedFromStrategies)
        ImpressionSessionTracker.configureBannerBasis(adsConfig.costAdjustedConfig)
        // This order is the order in which selectStrategy hands the evaluations to
        // StrategySelector.
        adStrategies = listOf(
            DefaultAdStrategy(adsConfig, interstitial, rewarded),
            SwapAdStrategy(adsConfig, interstitial, rewarded, guard),
            BackToBackAdStrategy(adsConfig, interstitial, rewarded, guard),
            BannerAdjustedAdStrategy(adsConfig, interstitial, rewarded, guard)
                .also { bannerAdjustedStrategy = it },
            DurationAdjustedAdStrategy(adsConfig, interstitial, rewarded, guard)
                .also { durationAdjustedStrategy = it },
        )
        // Assigned last; showFullScreenAd treats a null executor as not initialized.
        showExecutor = FullScreenShowExecutor(
            activity,
            adsConfig,
            adsAnalytics,
            adsDelegate,
            forceCloseController = forceCloseController,
            determineFullscreenAdActivity = { currentActivityTracker.currentActivity },
            adQuality = adQuality,
        )
    }

    /** Resolves the WebView user agent once, on the async scope's dispatcher. */
    @OptIn(ExperimentalStdlibApi::class)
    private suspend fun preInitializeWebView() {
        if (userAgent == null) {
            // Uses the dispatcher in asyncScope's context, or Default if the scope has none, so
            // the WebView call runs off the main thread used by uiScope.
            val dispatcher = asyncScope.coroutineContext[CoroutineDispatcher]
            withContext(dispatcher ?: Dispatchers.Default) {
                userAgent = WebSettings.getDefaultUserAgent(activity)
            }
        }
    }

    // The strategy blocks and banner basis are refreshed even before init; the other components
    // are updated only once an adapter exists.
    override fun onConfigurationChanged(adsConfig: WildAdsConfig) {
        this.adsConfig = adsConfig
        AdStrategyBlocks.INSTANCE.warnUnrecognizedTokens(adsConfig.adNetworksBlockedFromStrategies)
        ImpressionSessionTracker.configureBannerBasis(adsConfig.costAdjustedConfig)
        // Returns early before init; the components built later take the config passed to
        // initialize, not this stored one.
        val adapter = mediationAdapter ?: return // not initialized yet
        bidCeilingCalculator.onConfigurationChanged(adsConfig)
        apsController?.onConfigurationChanged(adsConfig)
        neftaController?.onConfigurationChanged(adsConfig)
        appHarbrController?.onConfigurationChanged(adsConfig)
        adapter.onConfigurationChanged(adsConfig)
        interstitialController?.onConfigurationChanged(adsConfig)
        rewardedController?.onConfigurationChanged(adsConfig)
        storeReviewGuard?.onConfigurationChanged(adsConfig)
        applyBannerConfig(adsConfig)
        adStrategies?.forEach { it.onConfigurationChanged(adsConfig) }
        showExecutor?.onConfigurationChanged(adsConfig)
    }

    // Both the SDK banner and every hosted banner receive the new config.
    private fun applyBannerConfig(config: WildAdsConfig) {
        bannerController?.onConfigurationChanged(config)
        for (controller in hostedBanners.values) {
            controller.onConfigurationChanged(config)
        }
    }

    // Called when a full-screen show succeeds, notifying the SDK banner and every hosted banner.
    private fun pauseBannersBehindFullScreenAd() {
        bannerController?.onFullScreenAdDisplayed()
        for (controller in hostedBanners.values) {
            controller.onFullScreenAdDisplayed()
        }
    }

    // Called on dismissal and on a failed show, undoing pauseBannersBehindFullScreenAd.
    private fun resumeBannersAfterFullScreenAd() {
        bannerController?.onFullScreenAdDismissed()
        for (controller in hostedBanners.values) {
            controller.onFullScreenAdDismissed()
        }
    }

    /** Prefers an ad unit no hosted banner uses yet, else reuses the last one. */
    private fun pickHostedBannerAdUnit(adapter: IWildMediationAdapter): String? {
        // For ids [a, b] with a used by one hosted banner, it returns b. With both in use it
        // returns b again, the last id. An empty list gives null, which showHostedBanner turns
        // into a refusal.
        val adUnitIds = adapter.hostedBannerAdUnitIds
        val usedAdUnitIds = hostedBanners.values.mapTo(HashSet()) { it.adUnitId }
        return adUnitIds.firstOrNull { it !in usedAdUnitIds } ?: adUnitIds.lastOrNull()
    }

    /** The activity hosting [container], else the foreground one, else the init activity. */
    private fun activityOf(container: ViewGroup): Activity =
        generateSequence(container.context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>()
            .firstOrNull()
            ?: currentActivityTracker.foregroundActivity
            ?: activity

    @Throws(AdError.MediationNotAvailable::class)
    private fun createMediationAdapter(config: WildAdsConfig): IWildMediationAdapter {
        // Headless and test mediations are built directly, NONE gets an adapter without ads, and
        // only other ids go through the factories.
        val adapter = when (config.mediation) {
            MediationId.HEADLESS -> HeadlessMediationAdapter(
                adsConfig = config,
                memoryMonitor = memoryMonitor,
                adsAnalytics = adsAnalytics,
                context = activity,
                scope = asyncScope,
            )
            MediationId.TEST_MEDIATION -> WildMediationAdapter(
                adsConfig = config,
                memoryMonitor = memoryMonitor,
                adsAnalytics = adsAnalytics,
                activity = activity,
            )
            MediationId.NONE -> NoAdsMediationAdapter()
            // Any other mediation comes from an installed factory; a missing one fails init.
            else -> {
                // If several factories share an id, the first one in the list wins.
                val factory = mediationFactories.firstOrNull { it.id == config.mediation }
                    ?: throw AdError.MediationNotAvailable(config.mediation.name)
                // NONE never reaches this branch, so ApsController and the guard source were
                // already created earlier in initialize; metadata is whatever setMetadata stored
                // and may be null.
                factory.create(
                    MediationAdapterDeps(
                        adsConfig = config,
                        memoryMonitor = memoryMonitor,
                        activity = currentActivityTracker.foregroundActivity ?: activity,
                        adsAnalytics = adsAnalytics,
                        platformWrapper = platformWrapper,
                        metadata = metadata,
                        apsController = apsController,
                        telemetry = telemetry,
                        creativeGuard = appHarbrController?.guard(),
                    ),
                )
            }
        }
        return adapter
    }

    // True when either cache holds a ready ad that is not being shown and whose revenue is at or
    // above the threshold. An ad without adInfo counts as 0.0. Example: ads at 1.2 and 0.4 with
    // threshold 1.0 give true through the first ad. Returns false before initialize.
    override fun hasCachedAdWorth(revenue: Double): Boolean {
        fun worth(controller: WildFullScreenAdCacheController?): Boolean =
            controller?.ads?.any { ad ->
                ad.isReady() && !ad.isBeingShown() && (ad.getAdInfo()?.revenue ?: 0.0) >= revenue
            } ?: false
        return worth(interstitialController) || worth(rewardedController)
    }

    // Stores the refusal and drains the queue under the lock, then answers each pending request
    // outside it. Every refusal is logged and reported to analytics, even for requests that have
    // no reply callback.
    override fun refuseHostedBanners(hostedBannersRefusal: AdError) {
        val pending = synchronized(hostedBannersLock) {
            this.hostedBannersRefusal = hostedBannersRefusal
            val pending = pendingHostedBanners.toMap()
            pendingHostedBanners.clear()
            pending
        }
        pending.forEach { (placementId, request) ->
            request.reply?.invoke(refuseHostedBanner(placementId, hostedBannersRefusal))
        }
    }

    override fun hideBanner() {
        // Clearing the positions also stops initialize from showing the banner at them later.
        bannerPreferredPositions = null
        bannerController?.hideBanner()
    }

    override fun hideHostedBanner(placementId: String) {
        // A pending request must not be replayed once the host hid the placement.
        synchronized(hostedBannersLock) { pendingHostedBanners.remove(placementId) }
        // Only hides; the controller stays in the map, so a later showHostedBanner for this
        // placement reuses it.
        hostedBanners[placementId]?.hideBanner()
    }

    // Map removal returns the controller only once, so concurrent destroys tear down a given
    // controller a single time.
    override fun destroyHostedBanner(placementId: String) {
        synchronized(hostedBannersLock) { pendingHostedBanners.remove(placementId) }
        hostedBanners.remove(placementId)?.let { controller ->
            controller.destroyBanner()
            controller.release()
        }
    }

    override fun destroyBanner() {
        // Unlike hideBanner, this keeps the stored preferred positions.
        bannerController?.destroyBanner()
    }

    // Asks the SDK banner and every hosted banner to reevaluate.
    override fun reevaluateBanner() {
        bannerController?.reevaluateBanner()
        for (controller in hostedBanners.values) {
            controller.reevaluateBanner()
        }
    }

    // Null when there is no SDK banner; otherwise the size its controller currently reports.
    override fun getDisplayedBannerSize(): BannerAdSize? {
        return bannerController?.displayedBannerSize
    }

    override fun getDisplayedHostedBannerSize(placementId: String): BannerAdSize? {
        return hostedBanners[placementId]?.displayedBannerSize
    }

    // Null before any config is stored. The strategy previews are null until initialize builds the
    // strategies, while the config and banner-clock parts are filled regardless.
    override fun getBannerAdjustedDebugSnapshot(): BannerAdjustedDebugSnapshot? {
        val config = adsConfig ?: return null
        val strategy = bannerAdjustedStrategy
        return BannerAdjustedDebugSnapshot(
            config = config.costAdjustedConfig,
            clock = ImpressionSessionTracker.bannerClockSnapshot(),
            interstitialPreview = strategy?.preview(AdType.INTERSTITIAL),
            rewardedPreview = strategy?.preview(AdType.REWARDED),
            durationAdjustedConfig = config.costAdjustedConfig.durationAdjustedConfig,
            durationAdjustedInterstitialPreview = durationAdjustedStrategy?.preview(AdType.INTERSTITIAL),
        )
    }

    // Empty before initialize.
    override fun getInterstitialAdUnitIds(): List<String> =
        interstitialController?.getAdUnitIds() ?: emptyList()

    override fun getRewardedAdUnitIds(): List<String> =
        rewardedController?.getAdUnitIds() ?: emptyList()

    // Follows the cache's candidate order; an ad without adInfo becomes a default WildAdInfo, so
    // positions stay aligned with the candidates.
    override fun getPrioritizedInterstitialAds(): List<WildAdInfo> =
        interstitialController?.getOrderedCandidatesAds()?.map { it.getAdInfo() ?: WildAdInfo() } ?: emptyList()

    override fun getPrioritizedRewardedAds(): List<WildAdInfo> =
        rewardedController?.getOrderedCandidatesAds()?.map { it.getAdInfo() ?: WildAdInfo() } ?: emptyList()

    // Uses the first cached ad with that unit id; banners are not tracked here and always give
    // null.
    override fun getSpecificAdInfo(adUnitId: String, type: AdType): WildAdInfo? =
        when (type) {
            AdType.INTERSTITIAL -> interstitialController?.ads?.firstOrNull { it.adUnitConfig.adUnitId == adUnitId }?.getAdInfo()
            AdType.REWARDED -> rewardedController?.ads?.firstOrNull { it.adUnitConfig.adUnitId == adUnitId }?.getAdInfo()
            AdType.BANNER -> null
        }

    // False when the cache is missing, the unit is unknown, or its ad is not ready.
    override fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean =
        interstitialController?.ads?.let { it.find { ad -> ad.adUnitConfig.adUnitId == adUnitId } }?.isReady() ?: false

    override fun isRewardedAdUnitLoaded(adUnitId: String): Boolean =
        rewardedController?.ads?.let { it.find { ad -> ad.adUnitConfig.adUnitId == adUnitId } }?.isReady() ?: false

    // Checks only the interstitial cache; the placement overload below adds the rewarded fallback.
    override fun isInterstitialAdReady(): Boolean = interstitialController?.isAdReady() == true

    /** Ready when an interstitial is cached, or when the placement may fall back to a cached rewarded. */
    override fun isInterstitialAdReady(placementId: String): Boolean {
        // With no interstitial ready but a rewarded one ready, the result is false if the guard
        // blocks the swap from interstitial to rewarded, or if the placement config is missing or
        // is not an InterstitialPlacementConfig. Otherwise it is true when either fallback to
        // rewarded or the type swap is enabled.
        if (isInterstitialAdReady()) return true
        val rewarded = rewardedController
        if (rewarded != null && rewarded.isAdReady()) {
            if (storeReviewGuard?.blocksSwapFromIntToRv() == true) return false
            val config = adsConfig?.getFullscreenSpecificConfig(placementId, AdType.INTERSTITIAL)
                as? InterstitialPlacementConfig ?: return false
            return config.enableFallbackToRewarded || config.adTypeSwapConfig.enabled
        }
        return false
    }

    override fun isRewardedAdCached(): Boolean = rewardedController?.isAdReady() == true

    /** Ready when a rewarded is cached, or when the placement may fall back to a cached interstitial. */
    override fun isRewardedAdReady(placementId: String): Boolean {
        // Mirrors the interstitial overload with the roles swapped, using blocksSwapFromRvToInt
        // and the rewarded placement's fallback and swap flags.
        if (isRewardedAdCached()) return true
        val interstitial = interstitialController
        if (interstitial != null && interstitial.isAdReady()) {
            if (storeReviewGuard?.blocksSwapFromRvToInt() == true) return false
            val config = adsConfig?.getFullscreenSpecificConfig(placementId, AdType.REWARDED)
                as? RewardedPlacementConfig ?: return false
            return config.enableFallbackToInterstitial || config.adTypeSwapConfig.enabled
        }
        return false
    }

    // No effect before initialize creates the guard.
    override fun rearmStoreReviewGuard() {
        storeReviewGuard?.rearm()
    }

    // Adds the unit to the interstitial cache if it is absent, then launches its load on
    // asyncScope, so the call returns before loading ends. Throws MediationNotInitialized before
    // init, and IncompatibleConfig when the adapter throws an Error while creating the unit.
    @Throws(AdError.IncompatibleConfig::class, AdError.MediationNotInitialized::class)
    override fun loadInterstitialAdUnit(adUnitId: String) {
        val adapter = mediationAdapter
        val controller = interstitialController
        if (adapter == null || controller == null) {
            throw AdError.MediationNotInitialized()
        }
        // A unit already in the cache is reloaded rather than added again, keeping one ad per unit
        // id.
        val existing = controller.ads.firstOrNull { it.adUnitConfig.adUnitId == adUnitId }
        if (existing == null) {
            try {
                controller.addToAdsList(adapter.createInterstitialAd(adUnitId))
            } catch (e: Error) {
                throw AdError.IncompatibleConfig("Ad unit not found in config")
            }
        }
        // Not awaited; load results come through the cache controller, not from this method.
        asyncScope.launch { controller.loadSpecificAdUnit(adUnitId) }
    }

    // Same flow as loadInterstitialAdUnit, against the rewarded cache and createRewardedAd.
    @Throws(AdError.IncompatibleConfig::class, AdError.MediationNotInitialized::class)
    override fun loadRewardedAdUnit(adUnitId: String) {
        val adapter = mediationAdapter
        val controller = rewardedController
        if (adapter == null || controller == null) {
            throw AdError.MediationNotInitialized()
        }
        val existing = controller.ads.firstOrNull { it.adUnitConfig.adUnitId == adUnitId }
        if (existing == null) {
            try {
                controller.addToAdsList(adapter.createRewardedAd(adUnitId))
            } catch (e: Error) {
                throw AdError.IncompatibleConfig("Ad unit not found in config")
            }
        }
        asyncScope.launch { controller.loadSpecificAdUnit(adUnitId) }
    }

    // Every strategy evaluates the opportunity, and StrategySelector chooses among all the
    // results; returns null before initialize.
    private fun selectStrategy(opportunity: AdOpportunityParams): StrategyDecision? {
        val strategies = adStrategies ?: return null
        return StrategySelector.INSTANCE.select(strategies.map { it.evaluateStrategy(opportunity) }, opportunity, adsConfig)
    }

    /** Applies the debug-armed forced ad behavior, if any, to the selected decision. */
    private fun applyArmedAdBehavior(
        decision: StrategyDecision?,
        opportunity: AdOpportunityParams,
        interstitial: WildFullScreenAdCacheController,
        rewarded: WildFullScreenAdCacheController,
    ): StrategyDecision? {
        // Debug hook: with nothing armed, the selected decision passes through unchanged.
        val armedAdBehavior = SdkDebugHooks.INSTANCE.armedAdBehavior
        if (armedAdBehavior == ForcedAdBehavior.NONE) return decision
        val placementAdType = opportunity.placementAdType
        // The placement's own type supplies the primary candidates and the other type the
        // secondary ones.
        val (primary, secondary) =
            if (placementAdType == AdType.REWARDED) rewarded to interstitial else interstitial to rewarded
        // Falls back to BackToBackConfig(true) when neither the config nor the placement config
        // provides one.
        val backToBackConfig = adsConfig
            ?.getFullscreenSpecificConfig(opportunity.placementId, placementAdType)
            ?.backToBackConfig
            ?: BackToBackConfig(true)
        // The planner may rewrite the decision, skip with a reason, or return null; null is
        // handled like nothing being armed.
        val outcome = ForcedAdBehaviorPlanner.plan(
            armedAdBehavior,
            placementAdType,
            decision,
            primary.getOrderedCandidatesAds(),
            secondary.getOrderedCandidatesAds(),
            backToBackConfig,
        )
        val context = "placement=${opportunity.placementId} ad_type=$placementAdType"
        return when (outcome) {
            is ForcedAdBehaviorPlanner.Outcome.Applied -> {
                // Records a readable outcome for the debug surface before returning the rewritten
                // decision.
                SdkDebugHooks.INSTANCE.lastForcedAdBehaviorOutcome =
                    "${armedAdBehavior.label} applied to ${opportunity.placementId} ($placementAdType)"
                WildLogger.log(
                    "[Debug] forced ad behavior applied behavior=${armedAdBehavior.name} $context",
                    LogLevel.INFO,
                )
                outcome.decision
            }
            is ForcedAdBehaviorPlanner.Outcome.Skipped -> {
                // A skipped plan keeps the original decision but records why it was skipped.
                SdkDebugHooks.INSTANCE.lastForcedAdBehaviorOutcome =
                    "${armedAdBehavior.label} not applicable: ${outcome.reason} at " +
                        "${opportunity.placementId} ($placementAdType)"
                WildLogger.log(
                    "[Debug] forced ad behavior not applicable behavior=${armedAdBehavior.name} $context" +
                        " reason=${outcome.reason}",
                    LogLevel.WARNING,
                )
                decision
            }
            null -> decision
        }
    }

    // Analytics counts a withheld decision as a successful opportunity, while the caller receives
    // AdWithheld as the result.
    private fun reportWithheld(
        decision: StrategyDecision,
        opportunity: AdOpportunityParams,
        onResult: (AdError?, AdOpportunityParams) -> Unit,
    ) {
        opportunity.insertSelectedStrategyInfo(decision.strategy, decision.revenue)
        WildLogger.log(
            "[Show] withheld placement=${opportunity.placementId} " +
                "ad_type=${opportunity.placementAdType}",
            LogLevel.INFO,
        )
        adsAnalytics.viewOpportunitySuccess(opportunity)
        onResult(AdError.AdWithheld(), opportunity)
    }

    // Refuses when not initialized, then records ready ads and guard state on the opportunity,
    // picks a strategy, applies any debug override and reports the decision. It then withholds,
    // fails with AdNotReady, or hands the plan to the executor. Each early path calls onResult
    // once before returning.
    override fun showFullScreenAd(
        opportunity: AdOpportunityParams,
        onShow: ((AdOpportunityData) -> Unit)?,
        onClose: ((AdOpportunityData) -> Unit)?,
        onResult: (AdError?, AdOpportunityParams) -> Unit,
    ) {
        val interstitial = interstitialController
        val rewarded = rewardedController
        val executor = showExecutor
        // Checking the executor too covers a call that arrives while initialize is still running,
        // since the executor is assigned last.
        if (rewarded == null || interstitial == null || adStrategies == null || executor == null) {
            val error = AdError.MediationNotInitialized()
            // Reported as an attempt followed by a failure, the same as on the not-ready path
            // below.
            adsAnalytics.viewAttempt(opportunity.getAdsViewParams())
            adsAnalytics.viewFail(error, opportunity)
            onResult(error, opportunity)
            return
        }
        // Inserted before strategy selection, so the decision report and later reports carry the
        // ready-ad and guard state.
        opportunity.insertReadyAdsInfo(interstitial, rewarded)
        storeReviewGuard?.let { opportunity.insertStoreReviewGuardInfo(it) }
        val decision = applyArmedAdBehavior(selectStrategy(opportunity), opportunity, interstitial, rewarded)
        // Inserted before the decision report so the report names the chosen strategy; it is
        // inserted again below once a plan exists.
        decision?.let { opportunity.insertSelectedStrategyInfo(it.strategy, it.revenue) }
        adsAnalytics.viewOpportunityDecision(opportunity)
        // Withholding is checked before the plan, so a withheld decision needs no plan.
        if (decision != null && decision.withheld) {
            reportWithheld(decision, opportunity, onResult)
            return
        }
        // A decision without a plan is treated the same as having no decision.
        val plan = decision?.plan
        if (decision == null || plan == null) {
            adsAnalytics.viewAttempt(opportunity.getAdsViewParams())
            adsAnalytics.viewFail(AdError.AdNotReady(), opportunity)
            onResult(AdError.AdNotReady(), opportunity)
            return
        }
        opportunity.insertSelectedStrategyInfo(decision.strategy, decision.revenue)
        // Present over the foreground activity unless it is our own underlay, else the init activity.
        val foreground = currentActivityTracker.foregroundActivity?.takeUnless { it is AdUnderlayActivity }
        // Captured now; the executor receives a lambda that returns this same activity.
        val target = foreground ?: activity
        WildLogger.log(
            "[Show] presenting activity=${target.javaClass.simpleName} " +
                "source=${if (foreground != null) "FOREGROUND" else "INIT_FALLBACK"}",
            LogLevel.DEBUG,
        )
        // On close, banners resume and the impression clock's full-screen pause ends before the
        // caller's onClose. On result, a successful show pauses banners and the clock while a
        // failed show resumes them, and then the caller's onResult runs.
        executor.show(
            plan,
            { target },
            opportunity,
            onShow,
            { data ->
                resumeBannersAfterFullScreenAd()
                // Clears the FULL_SCREEN_AD pause that the result callback set for a successful
                // show.
                ImpressionSessionTracker.setBannerPaused(ImpressionSessionTracker.BannerPause.FULL_SCREEN_AD, false)
                onClose?.invoke(data)
            },
            { error, params ->
                if (error == null) pauseBannersBehindFullScreenAd() else resumeBannersAfterFullScreenAd()
                // A failure sets the pause to false, matching the banners resumed just above.
                ImpressionSessionTracker.setBannerPaused(
                    ImpressionSessionTracker.BannerPause.FULL_SCREEN_AD,
                    error == null,
                )
                onResult(error, params)
            },
        )
    }

    // Before initialize both caches are null, so the request is only remembered and replayed
    // there; afterwards both caches start with MANUAL_CACHE_START.
    override fun startCachingVideoAds() {
        val interstitial = interstitialController
        if (interstitial == null && rewardedController == null) {
            videoCachingRequestedBeforeInit = true
            return
        }
        interstitial?.startCache(LoadTrigger.MANUAL_CACHE_START)
        rewardedController?.startCache(LoadTrigger.MANUAL_CACHE_START)
    }

    // Returns AdNotReady only after init tried and failed to build the SDK banner. Before init,
    // the positions are stored for initialize to use and null is returned.
    override fun showBanner(bannerPreferredPositions: BannerPositions): AdError? {
        if (sdkBannerUnavailable) {
            return AdError.AdNotReady()
        }
        this.bannerPreferredPositions = bannerPreferredPositions
        bannerController?.showBanner(bannerPreferredPositions)
        return null
    }

    // Refuses at once if a refusal is stored, and queues the request while init is unfinished. It
    // refuses if the placement is disabled or no ad unit can be created. Otherwise the placement's
    // controller is created once and shown in the container. Null means shown or queued; refusals
    // are also logged and reported.
    override fun showHostedBanner(
        placementId: String,
        container: ViewGroup,
        callback: ((AdError) -> Unit)?,
    ): AdError? {
        val adapter = mediationAdapter
        val config = adsConfig
        var refusal: AdError? = null
        var queued = false
        synchronized(hostedBannersLock) {
            refusal = hostedBannersRefusal
            // Queued only when there is no refusal and init is unfinished; the container is held
            // weakly, so a discarded view is dropped at replay.
            queued = refusal == null && (!hostedBannersReady || adapter == null || config == null)
            if (queued) {
                // Replayed by initialize() once the mediation is ready.
                pendingHostedBanners[placementId] = PendingHostedBanner(WeakReference(container), callback)
            }
        }
        refusal?.let { return refuseHostedBanner(placementId, it) }
        // adapter and config were read before the lock, so they are checked again even when the
        // request was not queued.
        if (queued || adapter == null || config == null) return null

        // Only an explicitly disabled placement is refused; a placement missing from the map is
        // allowed and uses defaults.
        if (config.bannerPlacementConfigs[placementId]?.enabled == false) {
            return refuseHostedBanner(placementId, AdError.DisabledPlacement())
        }
        // Resolved by walking the container's context chain, falling back to the foreground
        // activity and then the init activity.
        val hostActivity = activityOf(container)
        val placementConfig = config.bannerPlacementConfigs[placementId]
        // Creation runs under the lock, so two calls for one placement cannot build two
        // controllers; an existing controller is reused.
        val controller = synchronized(hostedBannersLock) {
            hostedBanners[placementId] ?: run {
                // adaptiveBanner defaults to false. The return inside run leaves showHostedBanner
                // entirely with the refusal, adding no map entry.
                val ad = pickHostedBannerAdUnit(adapter)?.let { adUnitId ->
                    adapter.createBannerAd(
                        adUnitId,
                        placementConfig?.bannerFormat,
                        placementConfig?.adaptiveBanner ?: false,
                    )
                } ?: return refuseHostedBanner(
                    placementId,
                    AdError.IncompatibleConfig("no banner ad unit for a hosted banner"),
                    LogLevel.WARNING,
                )
                // Hosted controllers have no preferred positions, and a height of zero or less
                // becomes null. onRelease removes the entry only while it still maps to this same
                // controller, so a stale controller cannot evict a newer one; it then destroys and
                // releases that controller.
                BannerController(
                    ad = ad,
                    analytics = adsAnalytics,
                    adsConfig = config,
                    hostActivity = hostActivity,
                    memoryMonitor = memoryMonitor,
                    bidCeilingCalculator = bidCeilingCalculator,
                    mediationId = adapter.id,
                    gamePositions = null,
                    adsDelegate = adsDelegate,
                    bannerGate = { bannerGate(placementId) },
                    scope = asyncScope,
                    placementId = placementId,
                    hostContainer = container,
                    hostedHeightDp = placementConfig?.bannerHeightDp?.takeIf { it > 0.0 },
                    onHostDestroyed = { released ->
                        if (hostedBanners.remove(placementId, released)) {
                            released.destroyBanner()
                            released.release()
                        }
                    },
                    adQuality = adQuality,
                ).also { hostedBanners[placementId] = it }
            }
        }
        // Shown outside the lock, on the same path for new and reused controllers.
        controller.showHosted(container, hostActivity)
        return null
    }

    // Replays drained requests in insertion order. A collected container is dropped with only a
    // log, the gate is checked next, and otherwise the normal show path runs; any error goes to
    // the request's reply.
    private fun replayPendingHostedBanners(pending: Map<String, PendingHostedBanner>) {
        for ((placementId, request) in pending) {
            val container = request.container.get()
            if (container == null) {
                WildLogger.log(
                    "[Banner] hosted banner request dropped placement=$placementId reason=container_collected",
                    LogLevel.DEBUG,
                )
                continue
            }
            // A gate refusal goes to the reply, and the rest of the queue continues.
            val gateError = bannerGate(placementId)
            if (gateError != null) {
                request.reply?.invoke(refuseHostedBanner(placementId, gateError))
                continue
            }
            // Readiness is already true here, so this call cannot queue again; a null result means
            // the banner was shown.
            val error = showHostedBanner(placementId, container, request.reply)
            if (error != null) {
                request.reply?.invoke(error)
            }
        }
    }

    // Logs at DEBUG unless told otherwise, reports the failed banner opportunity, and returns the
    // same error so callers can return it directly.
    private fun refuseHostedBanner(
        placementId: String,
        error: AdError,
        level: LogLevel = LogLevel.DEBUG,
    ): AdError {
        WildLogger.log(
            "[Banner] hosted banner not shown placement=$placementId reason=${error.message}",
            level,
        )
        adsAnalytics.bannerViewOpportunityFail(BannerViewOpportunity(placementId), error)
        return error
    }

    // True while either cache reports an ad on screen; false before initialize. The SDK banner
    // reads it through isFullScreenAdShowing.
    override fun isShowingFullScreenAd(): Boolean {
        val interstitialShowing = interstitialController?.isAnyAdOnScreen() ?: false
        val rewardedShowing = rewardedController?.isAnyAdOnScreen() ?: false
        return interstitialShowing || rewardedShowing
    }

    // Null, not false, before initialize, so callers can tell a missing guard from a closed one.
    override fun isStoreReviewGuardOpen(): Boolean? =
        storeReviewGuard?.isOpen

    // Rewarded snapshots come first, then interstitial; each part is empty when its cache is
    // missing.
    override fun getLoadStateSnapshots(): List<AdUnitLoadStateSnapshot> {
        val interstitial = interstitialController?.getLoadStateSnapshots() ?: emptyList()
        val rewarded = rewardedController?.getLoadStateSnapshots().orEmpty()
        return rewarded + interstitial
    }

    override fun getLoadTimeline(): List<LoadTimelineRecorder.Entry> =
        loadTimelineRecorder.snapshot()

    // Uses the interstitial cache's label, else the rewarded one, else a placeholder dash before
    // initialize.
    override fun getLoadBehavior(): String =
        interstitialController?.loadBehaviorLabel()
            ?: rewardedController?.loadBehaviorLabel()
            ?: "—"

    // Before initialize this reports MediationId.LEVEL_PLAY rather than null.
    override fun getMediationId(): MediationId =
        mediationAdapter?.id ?: MediationId.LEVEL_PLAY

    // Holds zero, one or two entries, depending on which caches exist.
    override fun getCacheLimitDebugSnapshots(): List<CacheLimitDebugSnapshot> =
        listOfNotNull(
            interstitialController?.getCacheLimitDebugSnapshot(),
            rewardedController?.getCacheLimitDebugSnapshot(),
        )

    // Only the adapter and NeftaController are told; both calls are skipped while they are null.
    override fun onConsentChanged() {
        mediationAdapter?.onConsentChanged()
        neftaController?.onConsentChanged()
    }

    // Events sent before initialize are dropped, not queued. Any Throwable from the adapter is
    // logged as a warning and not rethrown.
    override fun trackAppEvent(event: String, params: Map<String, String>) {
        val adapter = mediationAdapter
        if (adapter == null) {
            WildLogger.log(
                "[Mediation] trackAppEvent dropped; the mediation is not initialized yet" +
                    " event=$event",
                LogLevel.DEBUG,
            )
            return
        }
        try {
            adapter.trackAppEvent(event, params)
        } catch (thrown: Throwable) {
            WildLogger.log(
                "[Mediation] trackAppEvent failed event=$event reason=${thrown.message}",
                LogLevel.WARNING,
                thrown,
            )
        }
    }

    // Debug hook: asks the first ad for the unit in the matching cache to simulate an expired
    // reload. Returns false for banners, before initialize, or for an unknown unit.
    override fun simulateExpiredReload(
        adUnitId: String,
        type: AdType,
        advanceBeyondCeiling: Boolean,
    ): Boolean {
        val controller = when (type) {
            AdType.INTERSTITIAL -> interstitialController
            AdType.REWARDED -> rewardedController
            AdType.BANNER -> return false
        }
        return controller?.ads
            ?.firstOrNull { it.adUnitConfig.adUnitId == adUnitId }
            ?.simulateExpiredReload(advanceBeyondCeiling)
            ?: false
    }

    /** Arms a simulated creative close on every rewarded ad; only while rewarded ads are watched. */
    override fun simulateCreativeCloseOnNextRewarded(delayMs: Long): Boolean {
        // Returns false unless the controller exists, is watching rewarded ads, and a rewarded
        // cache exists.
        val appHarbr = appHarbrController ?: return false
        if (!appHarbr.isWatching(AdType.REWARDED)) return false
        val ads = rewardedController?.ads ?: return false
        // Only the first ad to fire claims the close.
        val reached = AtomicBoolean(false)
        // Every ad gets a callback sharing one flag. The method returns true when at least one ad
        // accepted arming, and false when there are no rewarded ads.
        val outcomes = ads.map { ad ->
            ad.simulateCreativeClose(delayMs) { reached.compareAndSet(false, true) }
        }
        return outcomes.any { it }
    }

    override fun launchCreativeCheckDashboard(): Boolean {
        // False when the controller is absent, as with mediation NONE or before initialize.
        return appHarbrController?.launchIntegrationDashboard() ?: false
    }

    override fun setOnFullScreenAdCached(fullScreenAdCachedListener: () -> Unit) {
        // Takes effect at once for both caches, even after initialize, because their onAdCached
        // lambdas read this field.
        this.fullScreenAdCachedListener = fullScreenAdCachedListener
    }

    // Read only when initialize creates a factory-built adapter.
    override fun setMetadata(metadata: IWildAdsMetadata) { this.metadata = metadata }
}
