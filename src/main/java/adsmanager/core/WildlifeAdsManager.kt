/*
 * Ties together configuration, mediation, placement rules, analytics, telemetry, the offline
 * bypass and the idle interstitial behind the public ads API, and observes the process lifecycle.
 * The constructors build or receive the collaborators, and commonInit then wires the offline
 * bypass, the config controller and the metadata into them. initialize marks the call, and
 * runInitialize resolves a config, may refuse the session, applies the config to the lightweight
 * components and, optionally, starts mediation under a mutex so that it starts only once.
 * initializeMediation waits on isInitializing before it continues. Full-screen show requests go
 * through showFullScreenAd, which counts pending shows, checks rules and the delegate, and routes
 * results to callbacks, analytics and the idle controller. adsConfig, initialized, initSkipReason
 * and pendingShows are read from the main thread and from background coroutines, which is why they
 * are volatile or atomic.
 */
package adsmanager.core

import adsmanager.core.adquality.AdQualityWrapper
import adsmanager.core.adquality.IAdQualityMonitor
import adsmanager.core.adquality.NoOpAdQualityMonitor
import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.AnalyticsReporter
import adsmanager.core.analytics.BannerViewOpportunity
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.analytics.NoFillReason
import adsmanager.core.analytics.SdkInitFailureReason
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAdSize
import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.BannerPositions
import adsmanager.core.api.CustomAdImpression
import adsmanager.core.api.HostedBannerFrame
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.IOfflineBypassListener
import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.IWildlifeAdsManager
import adsmanager.core.api.LogLevel
import adsmanager.core.api.OfflineBypassStatus
import adsmanager.core.api.PlacementState
import adsmanager.core.api.PlatformWrapperBuilder
import adsmanager.core.api.WildAdsMetadata
import adsmanager.core.configuration.AdsConfigController
import adsmanager.core.configuration.ConfigurationManager
import adsmanager.core.configuration.IConfigurationManager
import adsmanager.core.configuration.IdlePlacement
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.MediationTestMode
import adsmanager.core.configuration.OfflineBypassConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.debug.AdBehaviorPanel
import adsmanager.core.debug.BannerMonitorPanel
import adsmanager.core.debug.DebugPreferences
import adsmanager.core.debug.DebugUiLauncher
import adsmanager.core.debug.LoadMonitorPanel
import adsmanager.core.internal.BidFloorCalculator
import adsmanager.core.internal.Clock
import adsmanager.core.internal.DelayedHandle
import adsmanager.core.internal.EcpmMultiplierCalculator
import adsmanager.core.internal.ElapsedRealtimeClock
import adsmanager.core.internal.HostedBannerSlots
import adsmanager.core.internal.IBidFloorCalculator
import adsmanager.core.internal.IEcpmMultiplierCalculator
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.IPlacementManager
import adsmanager.core.internal.IdleInputHook
import adsmanager.core.internal.IdleInterstitialController
import adsmanager.core.internal.MainThreadDelayedRunner
import adsmanager.core.internal.MemoryMonitor
import adsmanager.core.internal.PersistentViewInterruptTracker
import adsmanager.core.internal.PlacementManager
import adsmanager.core.internal.SharedPreferencesEcpmUserFloorStore
import adsmanager.core.internal.SharedPreferencesInterruptedViewStore
import adsmanager.core.internal.SharedPreferencesLastSessionEcpmStore
import adsmanager.core.internal.utils.ConsentManager
import adsmanager.core.internal.utils.DateChecker
import adsmanager.core.mediation.CurrentActivityTracker
import adsmanager.core.mediation.IMediationController
import adsmanager.core.mediation.MediationAvailability
import adsmanager.core.mediation.MediationController
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.offline.AndroidBlockingPopup
import adsmanager.core.offline.AndroidConnectorReader
import adsmanager.core.offline.BlockingPopup
import adsmanager.core.offline.BroadcastConnectivitySignals
import adsmanager.core.offline.ConnectivitySignals
import adsmanager.core.offline.OfflineBypassMonitor
import adsmanager.core.telemetry.AdsTelemetryController
import adsmanager.core.telemetry.NoOpAdsTelemetryController
import adsmanager.core.telemetry.OtlpAdsTelemetry
import adsmanager.core.telemetry.TelemetryErrorCode
import adsmanager.core.telemetry.TelemetryIdentity
import adsmanager.core.telemetry.TelemetrySpool
import adsmanager.core.utils.DeviceFormFactor
import adsmanager.core.utils.WildLogger
import android.app.Activity
import android.os.Build
import android.view.ViewGroup
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.ServiceLoader
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The lifecycle observer is not registered here; commonInit adds it on uiScope once every
 * collaborator is assigned.
 */
class WildlifeAdsManager : IWildlifeAdsManager, DefaultLifecycleObserver {

    /**
     * The config in effect, with the test-mode overlay already applied. It stays null until
     * runInitialize resolves a config, and only runInitialize and applyConfigInPlace write it.
     */
    @Volatile
    var adsConfig: WildAdsConfig? = null
        private set

    /**
     * Assigned in runInitialize only after the playerId passes validation. While it is null, shows
     * skip the shouldShowAd gate and go straight to mediation.
     */
    private var adsDelegate: IAdsDelegate? = null

    /**
     * Assigned in commonInit, which both constructors call last, so it is set before any public
     * method can run.
     */
    internal lateinit var configController: AdsConfigController
        private set

    /** The placement that plays the idle interstitial, if any. */
    @Volatile
    internal var idlePlacementId: String? = null

    /**
     * Why initialization was refused for this session; null while it was not refused.
     */
    @Volatile
    private var initSkipReason: SdkInitFailureReason? = null

    /**
     * Wall-clock milliseconds taken when runInitialize starts. startMediationNow reuses it for
     * success and failure events, so a deferred mediation start still measures from the original
     * initialize call.
     */
    @Volatile
    private var initializationStartTimestamp = 0L

    /** True once initialize has been called; initializeMediation is ignored before that. */
    @Volatile
    private var initializeCalled = false

    /**
     * Becomes true only after mediation.initialize returns without throwing. It gates fill checks,
     * foreground work, player refreshes and the idle show action.
     */
    @Volatile
    internal var initialized = false
        private set

    /**
     * Captured at the start of runInitialize and reapplied to every later config, from recovery or
     * updateConfig, so the test-mode overlay stays the same for the whole session.
     */
    @Volatile
    private var mediationTestMode = false

    /**
     * Assigned in commonInit, before any public call can reach it.
     */
    internal lateinit var offlineBypass: OfflineBypassMonitor

    /**
     * Read and written only under crashKeysLock. It is null until runInitialize starts telemetry,
     * and until then stampCrashReportKeys does nothing.
     */
    private var sessionIdentity: TelemetryIdentity? = null

    private val currentActivityTracker: CurrentActivityTracker by lazy {
        // The first callback records an app-background event, but only after initialization. The
        // second runs when a new activity becomes current and moves the idle input hook onto it,
        // unless a full-screen ad is on screen. The primary constructor passes this tracker to
        // MediationController, which forces its creation during construction.
        CurrentActivityTracker(
            activity.application,
            { if (isInitialized()) adsAnalytics.recordAppBackground() },
            { currentActivity ->
                if (idleInterstitial.isEnabled && !mediation.isShowingFullScreenAd()) {
                    // Moves the hook onto the activity now in front, so idle time is measured on
                    // the screen the user is actually touching.
                    idleInputHook.attach(currentActivity)
                }
            },
        )
    }

    /**
     * Reports every user input to the idle controller and mirrors whether a touch is in progress
     * onto its isTouching flag.
     */
    internal val idleInputHook = IdleInputHook(
        { idleInterstitial.onUserInput() },
        { touching -> idleInterstitial.setTouching(touching) },
    )

    /**
     * Holds the containers that showBanner obtains for a placement when it is given a
     * HostedBannerFrame instead of a ViewGroup.
     */
    internal val hostedBannerSlots = HostedBannerSlots()

    /**
     * A no-op until the primary constructor replaces it. The injecting constructor leaves the
     * no-op in place.
     */
    internal var telemetry: AdsTelemetryController = NoOpAdsTelemetryController.INSTANCE

    /**
     * Guards sessionIdentity and the crash-key stamping, so that runInitialize and updatePlayerId
     * cannot interleave and leave a stale player id stamped last.
     */
    private val crashKeysLock = Any()

    /**
     * A no-op unless a monitor is supplied. The primary constructor installs an AdQualityWrapper,
     * which mediation also receives.
     */
    private var adQuality: IAdQualityMonitor = NoOpAdQualityMonitor.INSTANCE

    /** True while an initialize call is in flight; initializeMediation waits for it to clear. */
    internal val isInitializing = MutableStateFlow(false)

    /** Serializes mediation start so it only ever runs once. */
    private val mediationStartMutex = Mutex()

    /** The analytics stack name, logged once mediation has started. */
    private var analyticsStackName = "UNKNOWN"

    /**
     * The setter only stores the value and wires the paying-user hook on the new object. The
     * copies that commonInit handed to analytics, placements, config and mediation, and
     * placementRuleMetadata, are not touched here.
     */
    override var metadata: IWildAdsMetadata = WildAdsMetadata()
        set(value) {
            field = value
            wireMetadataHook(value)
        }

    /** Developer-supplied metadata for audience rules, such as whether
     * the current user is paying, used by placement rule evaluation. */
    @Volatile
    private var placementRuleMetadata: IWildAdsMetadata = metadata

    /**
     * Read by the offline bypass monitor through its reader lambda. Read failures are reported to
     * analytics with the stage and message.
     */
    private val connectorReader: AndroidConnectorReader by lazy {
        AndroidConnectorReader(
            activity,
            Build.VERSION.SDK_INT,
            AndroidConnectorReader::defaultWarn,
            { stage: String, message: String -> adsAnalytics.offlineBypassReadFail(stage, message) },
        )
    }

    /**
     * Built on the application and handed a lookup of the current foreground activity, so it can
     * find a screen to appear on. Each popup event is forwarded to analytics.
     */
    private val blockingPopup: AndroidBlockingPopup by lazy {
        AndroidBlockingPopup(
            activity.application,
            { getForegroundActivity() },
            { type: String, message: String? -> adsAnalytics.offlineBypassPopup(type, message) },
        )
    }

    /**
     * Built lazily, so broadcast registration waits until the offline bypass first starts the
     * signals.
     */
    private val connectivitySignals: BroadcastConnectivitySignals by lazy { BroadcastConnectivitySignals(activity) }

    /**
     * The injecting constructor can replace it before commonInit runs. It must be set before
     * idleInterstitial is first read, because that lazy value captures the clock once.
     */
    private var idleClock: Clock = ElapsedRealtimeClock

    /**
     * Arguments in order: the clock; a scheduler that runs an action on the main thread after a
     * delay and returns a cancellable handle; a blocking predicate that is true while a
     * full-screen ad shows, a show is pending, or the idle placement is still inside its interval
     * rule; a readiness check; and the show action, which does nothing before initialization.
     */
    val idleInterstitial: IdleInterstitialController by lazy {
        IdleInterstitialController(
            idleClock,
            { delayMs, action ->
                val job = uiScope.launch {
                    delay(delayMs)
                    action()
                }
                // Cancelling the handle cancels the delayed coroutine. If the action has already
                // run, cancelling has no further effect.
                DelayedHandle { job.cancel() }
            },
            { mediation.isShowingFullScreenAd() || hasPendingShow || isIdleInsideItsInterval() },
            { placementId -> mediation.isInterstitialAdReady(placementId) },
            { placementId -> if (isInitialized()) showIdleInterstitial(placementId) },
        )
    }

    /** Shows that were requested and are not yet handed to mediation or refused. */
    private val pendingShows = AtomicInteger(0)

    /** Looks the debug launcher up at runtime; it is only present in builds that add the debug artifact. */
    internal var debugUiLauncherProvider: () -> DebugUiLauncher? = {
        ServiceLoader.load(DebugUiLauncher::class.java, DebugUiLauncher::class.java.classLoader).firstOrNull()
    }

    /**
     * The activity given at construction. getForegroundActivity falls back to it, and the lazy
     * helpers use it as their context.
     */
    private val activity: Activity

    internal val memoryMonitor: IMemoryMonitor

    /**
     * Main-thread scope with a SupervisorJob, so one failed child coroutine does not cancel the
     * others.
     */
    internal val uiScope: CoroutineScope

    /**
     * Default-dispatcher scope with a SupervisorJob. initialize and initializeMediation run their
     * work here, off the main thread.
     */
    private val asyncScope: CoroutineScope

    /**
     * The process-wide lifecycle in the primary constructor. Its events drive onStart and onStop
     * below.
     */
    internal val lifecycleOwner: LifecycleOwner

    internal val ecpmMultiplierCalculator: IEcpmMultiplierCalculator

    internal val adsAnalytics: IAnalyticsReporter

    internal val bidFloorCalculator: IBidFloorCalculator

    internal val placementManager: IPlacementManager

    internal val mediation: IMediationController

    /**
     * Read by the idle controller's blocking predicate, so the idle ad does not fire while a
     * requested show is still being checked or handed to mediation.
     */
    internal val hasPendingShow: Boolean
        get() = pendingShows.get() > 0

    /**
     * Once a refusal reason is set it is never cleared, so the session stays blocked.
     */
    val initBlocked: Boolean
        get() = initSkipReason != null

    /**
     * Builds the real collaborators from the activity, in an order the code depends on. The
     * analytics reporter exists before telemetry, because the telemetry takes it and is then set
     * back on it. placementManager is assigned before MediationController so that the
     * canShowBanner lambda has a target, and commonInit runs last, once every field it reads is
     * set.
     */
    constructor(activity: Activity) {
        val platformWrapper: IPlatformWrapper = PlatformWrapperBuilder.build(activity)
        // The stack name is only logged once mediation initializes successfully.
        analyticsStackName = PlatformWrapperBuilder.analyticsStackName(platformWrapper)
        this.activity = activity
        memoryMonitor = MemoryMonitor(activity)
        uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        asyncScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        lifecycleOwner = ProcessLifecycleOwner.get()
        ecpmMultiplierCalculator = EcpmMultiplierCalculator()
        // Kept as the concrete type so that its telemetry property can be set after the telemetry
        // is built.
        val analyticsReporter = AnalyticsReporter(
            platformWrapper,
            memoryMonitor,
            PersistentViewInterruptTracker(SharedPreferencesInterruptedViewStore(activity)),
            DeviceFormFactor.label(activity),
            ecpmMultiplierCalculator,
        )
        adsAnalytics = analyticsReporter
        bidFloorCalculator = BidFloorCalculator(
            SharedPreferencesEcpmUserFloorStore(activity),
            SharedPreferencesLastSessionEcpmStore(activity),
            BidFloorCalculator::defaultRegion,
        )
        placementManager = PlacementManager(activity, memoryMonitor, platformWrapper)
        val otlpTelemetry = OtlpAdsTelemetry(
            analyticsReporter,
            TelemetrySpool(activity.filesDir, TelemetrySpool.MAX_BYTES),
            scope = asyncScope,
        )
        // Both this manager and the analytics reporter hold the same telemetry instance.
        telemetry = otlpTelemetry
        analyticsReporter.telemetry = otlpTelemetry
        val adQualityWrapper = AdQualityWrapper(activity.applicationContext, platformWrapper, analyticsReporter)
        adQuality = adQualityWrapper
        val configurationManager = SdkSubsystems.wrap(
            ConfigurationManager(activity, platformWrapper, telemetry)
        )
        mediation = SdkSubsystems.wrap(
            MediationController(
                platformWrapper,
                analyticsReporter,
                activity,
                memoryMonitor,
                bidFloorCalculator,
                ecpmMultiplierCalculator = ecpmMultiplierCalculator,
                bannerGate = { placementId -> placementManager.canShowBanner(placementId) },
                telemetry = telemetry,
                uiScope = uiScope,
                asyncScope = asyncScope,
                lifecycleOwner = lifecycleOwner,
                currentActivityTracker = currentActivityTracker,
                adQuality = adQualityWrapper,
            )
        )
        // Runs after every val is assigned, because it reads mediation, placementManager and
        // adsAnalytics.
        commonInit(configurationManager)
    }

    /**
     * Accepts every collaborator from outside. telemetry stays the no-op and analyticsStackName
     * stays "UNKNOWN". idleClock is assigned before commonInit, so the lazy idle controller picks
     * it up.
     */
    internal constructor(
        activity: Activity,
        memoryMonitor: IMemoryMonitor,
        placementManager: IPlacementManager,
        configurationManager: IConfigurationManager,
        adsAnalytics: IAnalyticsReporter,
        bidFloorCalculator: IBidFloorCalculator,
        ecpmMultiplierCalculator: IEcpmMultiplierCalculator = EcpmMultiplierCalculator(),
        uiScope: CoroutineScope,
        asyncScope: CoroutineScope,
        lifecycleOwner: LifecycleOwner,
        mediation: IMediationController,
        isMediationIncludedInBuild: (MediationId) -> Boolean = { MediationAvailability.isIncludedInBuild(it) },
        idleClock: Clock = ElapsedRealtimeClock,
        adQuality: IAdQualityMonitor = NoOpAdQualityMonitor.INSTANCE,
    ) {
        this.activity = activity
        this.adQuality = adQuality
        this.memoryMonitor = memoryMonitor
        this.placementManager = placementManager
        this.adsAnalytics = adsAnalytics
        this.bidFloorCalculator = bidFloorCalculator
        this.ecpmMultiplierCalculator = ecpmMultiplierCalculator
        this.uiScope = uiScope
        this.asyncScope = asyncScope
        this.lifecycleOwner = lifecycleOwner
        this.mediation = mediation
        this.idleClock = idleClock
        commonInit(configurationManager, isMediationIncludedInBuild)
    }

    /**
     * Wiring shared by both constructors: the offline bypass monitor, the config controller and
     * its recovery hook, metadata propagation, the date and consent helpers, and the lifecycle
     * observer.
     */
    private fun commonInit(
        configurationManager: IConfigurationManager,
        isMediationIncludedInBuild: (MediationId) -> Boolean = { MediationAvailability.isIncludedInBuild(it) },
    ) {
        // Arguments in order: the connector reader; a paying-user lookup that reads the metadata
        // property on every call, so a reassigned metadata takes effect here; a main-thread
        // runner; the signals adapter; the popup adapter; and the status reporter that goes to
        // analytics.
        offlineBypass = OfflineBypassMonitor(
            { connectorReader.read() },
            { metadata.payingUser },
            MainThreadDelayedRunner.INSTANCE,
            // Forwards to the lazily created signals so they are only built when first started.
            object : ConnectivitySignals {
                override fun start(onChange: (String) -> Unit) {
                    connectivitySignals.start(onChange)
                }

                override fun stop() {
                    connectivitySignals.stop()
                }
            },
            object : BlockingPopup {
                override fun hide() {
                    blockingPopup.hide()
                }

                override fun pause() {
                    blockingPopup.pause()
                }

                override fun show(config: OfflineBypassConfig) {
                    blockingPopup.show(config)
                }
            },
            { status, config -> adsAnalytics.offlineBypass(status, config.internetOnly, config.showBlockingPopup) },
        )
        // isMediationIncludedInBuild is passed through so that tests can control which mediations
        // count as included.
        configController = AdsConfigController(
            configurationManager,
            adsAnalytics,
            asyncScope,
            isMediationIncludedInBuild = isMediationIncludedInBuild,
        )
        // A recovered config gets the same test-mode overlay and is compared with the stored
        // value, which is stored overlaid too, so an identical recovery changes nothing. A
        // differing one still goes through the mediation and key check in applyConfigInPlace.
        configController.setOnConfigRecovered { config ->
            val applied = MediationTestMode.apply(config, mediationTestMode)
            if (applied != adsConfig) {
                applyConfigInPlace(applied)
            }
        }
        // Every component receives the same metadata object, so a paying-user change on it is seen
        // by all of them.
        adsAnalytics.setMetadata(metadata)
        placementManager.setMetadata(metadata)
        placementRuleMetadata = metadata
        configController.setMetadata(metadata)
        mediation.setMetadata(metadata)
        wireMetadataHook(metadata)
        // Both helpers are initialized with the activity before any config or consent call can
        // reach them.
        DateChecker.initialize(activity)
        ConsentManager.initialize(activity)
        // Added on the main thread, which the lifecycle registry expects. The registry replays
        // events up to the current state, so in an already-started process onCreate, onStart and
        // onResume arrive right after registration.
        uiScope.launch { lifecycleOwner.lifecycle.addObserver(this@WildlifeAdsManager) }
    }

    /**
     * A null or blank reason becomes "unknown". For example, "  " gives
     * OpportunityFailed("unknown"), while "timeout" is kept as is.
     */
    private fun adErrorFor(reason: String?): AdError =
        AdError.OpportunityFailed(reason?.takeUnless { it.isBlank() } ?: "unknown")

    /**
     * The first config, when current is null, is always accepted. Afterwards, a config with a
     * different mediation or key is rejected and the running one is kept. Example: with the same
     * mediation but key "a" changing to "b", the reported field is "mediation_key", and nothing is
     * applied.
     */
    private fun applyConfigInPlace(config: WildAdsConfig) {
        val current = adsConfig
        if (current != null && !isMediationApplicable(current, config)) {
            WildLogger.log(
                "[Config] ignoring a runtime mediation/key change; it is not supported from=" + current.mediation +
                    " to=" + config.mediation,
                LogLevel.ERROR,
            )
            adsAnalytics.configInvalid(
                current.mediation.toString(),
                if (current.mediation != config.mediation) "mediation" else "mediation_key",
                config.mediation.toString(),
                "runtime mediation/key change is not supported; kept the running mediation",
            )
            return
        }
        // The overlay is reapplied because configs from updateConfig arrive without it.
        val applied = MediationTestMode.apply(config, mediationTestMode)
        adsConfig = applied
        applyConfigToComponents(applied)
    }

    /**
     * The lightweight parts run synchronously on the caller's thread. Mediation gets the change on
     * the main thread afterwards.
     */
    private fun applyConfigToComponents(config: WildAdsConfig) {
        applyConfigToLightweightComponents(config)
        uiScope.launch { mediation.onConfigurationChanged(config) }
    }

    /**
     * The log level is set first so that the later steps log at the new level. The offline bypass
     * config is applied on the main thread, after the synchronous steps.
     */
    private fun applyConfigToLightweightComponents(config: WildAdsConfig) {
        WildLogger.setLogLevel(config.logLevel)
        applyIdleConfig(config)
        telemetry.applyConfig(config.telemetryConfig)
        configController.applyRefreshConfig(config.configRefreshConfig)
        memoryMonitor.onConfigurationChanged(config)
        placementManager.onConfigurationChanged(config)
        adsAnalytics.onConfigurationChanged(config)
        bidFloorCalculator.onConfigurationChanged(config)
        ecpmMultiplierCalculator.onConfigurationChanged(config)
        adQuality.onConfigurationChanged(config)
        reportBlankPopupWords(config)
        uiScope.launch { offlineBypass.onConfigurationChanged(config) }
    }

    /**
     * Only logs problems in the idle setup. The placement is actually chosen in
     * applyIdlePlacement. Example: idleSeconds 0 or 90000 is logged as ignored, while a null
     * idleSeconds counts as 1 and is not logged.
     */
    private fun applyIdleConfig(config: WildAdsConfig) {
        val idlePlacements = config.idleInterstitialPlacements()
        // Idle placements whose idle time is outside 1..86400 seconds are not used.
        val ignored = config.interstitialPlacementConfigs.filter { (_, placementConfig) ->
            placementConfig.triggerWhenIdle == true && (placementConfig.idleSeconds ?: 1) !in 1..86400
        }
        for ((key, value) in ignored) {
            WildLogger.log(
                "[Config] idle placement ignored placement=" + key + " idle_seconds=" + value.idleSeconds,
                LogLevel.WARNING,
            )
        }
        // With several idle placements the first one wins, which matches firstOrNull in
        // applyIdlePlacement.
        if (idlePlacements.size > 1) {
            WildLogger.log(
                "[Config] several idle placements placements=" +
                    idlePlacements.joinToString(",") { it.placementId } +
                    " using=" + idlePlacements.first().placementId,
                LogLevel.WARNING,
            )
        }
        applyIdlePlacement(config)
    }

    /**
     * Picks the first idle placement, but drops it when the user is paying and that interstitial
     * placement is not enabled for paying users. It runs both when a config is applied and when
     * the paying-user flag changes.
     */
    private fun applyIdlePlacement(config: WildAdsConfig) {
        val first = config.idleInterstitialPlacements().firstOrNull()
        val placement: IdlePlacement? =
            if (first == null || placementRuleMetadata.payingUser &&
                !config.getFullscreenSpecificConfig(first.placementId, AdType.INTERSTITIAL).enabledForPayingUser
            ) {
                null
            } else {
                first
            }
        // idlePlacementId and the controller are updated together on the main thread, and then the
        // input hook is reattached when the idle ad is enabled.
        uiScope.launch {
            idlePlacementId = placement?.placementId
            idleInterstitial.configure(placement)
            attachIdleInputToCurrentActivity()
        }
    }

    /**
     * Prefers the tracker's current activity and falls back to getForegroundActivity. It is
     * skipped while a full-screen ad is showing; the close, fail and cache paths call it again
     * afterwards.
     */
    fun attachIdleInputToCurrentActivity() {
        if (idleInterstitial.isEnabled && !mediation.isShowingFullScreenAd()) {
            val currentActivity = currentActivityTracker.currentActivity ?: getForegroundActivity()
            if (currentActivity != null) {
                idleInputHook.attach(currentActivity)
            }
        }
    }

    /**
     * Sets initializeCalled even when it refuses, so a later initializeMediation is not ignored.
     * compareAndSet lets only one concurrent caller through. The result is false when the SDK is
     * already initialized, blocked, or another initialize is in flight.
     */
    private fun beginInitialize(): Boolean {
        initializeCalled = true
        if (!isInitialized() && !initBlocked) {
            return isInitializing.compareAndSet(false, true)
        }
        return false
    }

    /**
     * Returns true and blocks the session when the config is disabled or the device's total memory
     * is below the configured minimum. It returns false early when the config is enabled and
     * memory is sufficient. Telemetry and analytics still get the config, so that the failure
     * event is reported with the served settings.
     */
    private fun blockInitializationIfRefused(config: WildAdsConfig, startTimestamp: Long): Boolean {
        val (reason, detail) = if (!config.enabled) {
            SdkInitFailureReason.DISABLED_BY_CONFIG to ""
        } else {
            if (!memoryMonitor.isTotalMemoryBelowInitMinimum(config.memoryConfig)) {
                return false
            }
            SdkInitFailureReason.TOTAL_MEMORY_BELOW_MINIMUM to
                (" total_rounded_memory_mb=" + memoryMonitor.deviceRoundedMemoryMB +
                    " minimum_total_memory_mb=" + config.memoryConfig.minimumTotalMemoryToInitSdk)
        }
        // From here on initBlocked is true. Show, banner and mediation paths see the reason
        // through initSkippedError.
        initSkipReason = reason
        configController.stopFetching()
        telemetry.applyConfig(config.telemetryConfig)
        adsAnalytics.onConfigurationChanged(config)
        adsAnalytics.initializationFail(
            startTimestamp,
            0,
            AdError.FailedToInitializeSDK("initialization refused by the served config"),
            reason,
        )
        WildLogger.log("[Init] SDK initialization refused for this session reason=" + reason.value + detail, LogLevel.WARNING)
        // Always non-null here, because the reason was just set. Hosted banners are refused with
        // the same error that shows receive.
        val error = initSkippedError()
        if (error != null) {
            mediation.refuseHostedBanners(error)
        }
        return true
    }

    /**
     * Uses the tracker's foreground activity when there is one. Otherwise it returns the
     * construction activity only while that activity is neither finishing nor destroyed, and null
     * after that.
     */
    fun getForegroundActivity(): Activity? {
        val foregroundActivity = currentActivityTracker.foregroundActivity
        if (foregroundActivity == null) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                return activity
            }
            return null
        }
        return foregroundActivity
    }

    /**
     * Wraps the refusal reason's value into an error. It is null while the session is not blocked,
     * which lets callers chain it with ?:.
     */
    private fun initSkippedError(): AdError? {
        val reason = initSkipReason ?: return null
        return AdError.InitializationSkipped(reason.value)
    }

    /**
     * Only an interval-rule refusal blocks the idle timer here. Other placement errors return
     * false and are handled when the show itself fails.
     */
    private fun isIdleInsideItsInterval(): Boolean {
        val placementId = idlePlacementId ?: return false
        return placementManager.canShowPlacement(placementId, AdType.INTERSTITIAL) is AdError.BreaksIntervalRule
    }

    private fun isInitialized(): Boolean = initialized

    /**
     * Two configs match only when both the mediation and the key read by mediationKey are equal.
     * For mediations without a key, both sides give null and compare equal.
     */
    private fun isMediationApplicable(current: WildAdsConfig, incoming: WildAdsConfig): Boolean =
        current.mediation == incoming.mediation && mediationKey(current) == mediationKey(incoming)

    /**
     * Only interstitial and rewarded placements are checked. Every other ad type reports not
     * ready.
     */
    fun isPlacementReady(placementId: String, adType: AdType): Boolean =
        when (adType) {
            AdType.INTERSTITIAL -> mediation.isInterstitialAdReady(placementId)
            AdType.REWARDED -> mediation.isRewardedAdReady(placementId)
            else -> false
        }

    /**
     * Reads the key field that belongs to the configured mediation. It returns null when that
     * sub-config is missing or the mediation has no key here.
     */
    private fun mediationKey(config: WildAdsConfig): String? =
        when (config.mediation) {
            MediationId.MAX -> config.maxConfig?.sdkKey
            MediationId.LEVEL_PLAY -> config.levelPlayConfig?.appKey
            MediationId.X3M -> config.x3mConfig?.appKey
            else -> null
        }

    /**
     * A null placement becomes "". Custom params are set only when given, so the params object
     * keeps its own default otherwise.
     */
    private fun opportunityParamsFor(
        opportunityId: UUID,
        adType: AdType,
        placementId: String?,
        customParams: Map<String, String>?,
    ): AdOpportunityParams {
        val params = AdOpportunityParams(placementId ?: "", adType, opportunityId, mediation.getMediationId())
        if (customParams != null) {
            params.customParams = customParams
        }
        return params
    }

    /** Errors after which the idle interstitial stops trying for now. */
    private fun refusesTheIdle(error: AdError): Boolean =
        error is AdError.EvaluateDisplayFailed || error is AdError.DisabledPlacement ||
            error is AdError.BreaksPayingUserRule || error is AdError.BreaksFirstSessionRule ||
            error is AdError.DailyLimitReached || error is AdError.NotEnoughTimeInBackground ||
            error is AdError.MemoryLimitReached

    /**
     * Every entry in blankPopupWords is reported to analytics as an invalid config field, under
     * the key offlineBypassConfig.<key>.
     */
    private fun reportBlankPopupWords(config: WildAdsConfig) {
        for ((key, value) in config.offlineBypassConfig.getBlankPopupWords()) {
            adsAnalytics.configInvalid(
                config.mediation.toString(),
                "offlineBypassConfig.$key",
                value,
                "blank_popup_word_default_shown",
            )
        }
    }

    /**
     * All no-fill events are tagged with the running mediation's id.
     */
    private fun reportNoFill(placementId: String, adType: AdType, reason: NoFillReason) {
        adsAnalytics.noFill(mediation.getMediationId(), adType, placementId, reason)
    }

    /**
     * Order matters. Telemetry starts and crash keys are stamped before the playerId is validated,
     * so that an invalid id can still be reported. The config is resolved and then checked for
     * refusal, and only then stored, applied and optionally handed to startMediationNow. The
     * finally block clears isInitializing on every exit, which releases
     * initializeMediationSuspend.
     */
    suspend fun runInitialize(
        gameId: String,
        sdkEnvironment: String,
        playerId: String,
        activity: Activity,
        adsDelegate: IAdsDelegate?,
        localConfig: WildAdsConfig?,
        fallbackConfig: WildAdsConfig?,
        startMediation: Boolean,
        timeoutMs: Long,
        testMode: Boolean,
    ) {
        // && binds tighter than ||, so this is testMode || (debug launcher present && forced test
        // mode in debug preferences).
        mediationTestMode = testMode ||
            debugUiLauncherProvider() != null && DebugPreferences.INSTANCE.isForcedTestMode(activity)
        try {
            val identity = TelemetryIdentity(gameId, sdkEnvironment, "android", "1.22.0")
            telemetry.start(identity)
            synchronized(crashKeysLock) {
                sessionIdentity = identity
                stampCrashReportKeys(playerId)
            }
            adsAnalytics.initializationStart(startMediation)
            val startTimestamp = System.currentTimeMillis()
            initializationStartTimestamp = startTimestamp
            try {
                // An id that is not a UUID stops initialization before adsDelegate and adsConfig
                // are set. initSkipReason stays null, so a later initialize call can try again.
                UUID.fromString(playerId)
            } catch (e: Exception) {
                adsAnalytics.initializationFail(
                    startTimestamp,
                    0,
                    AdError.FailedToInitializeSDK(e.message ?: "invalid playerId"),
                    SdkInitFailureReason.INVALID_PLAYER_ID,
                )
                telemetry.reportError(TelemetryErrorCode.INVALID_PLAYER_ID_INIT, "playerId must be a valid UUID", e)
                return
            }
            this.adsDelegate = adsDelegate
            if (localConfig != null) {
                WildLogger.setLogLevel(localConfig.logLevel)
            }
            adQuality.setIdentity(gameId, sdkEnvironment)
            configController.initialize(gameId, sdkEnvironment, playerId)
            // The callback reports each failed fetch attempt with its attempt number, before the
            // final resolution is known.
            val resolution = configController.resolveInitialConfig(
                playerId,
                localConfig,
                fallbackConfig,
                timeoutMs,
            ) { error: Throwable, attempt: Int ->
                adsAnalytics.initializationFail(
                    startTimestamp,
                    attempt,
                    AdError.FailedToInitializeSDK(error.message ?: "empty error message"),
                    SdkInitFailureReason.CONFIG_FETCH_ATTEMPT_FAILED,
                )
            }
            // Stamped again with the controller's playerId, now that the config controller has
            // been initialized and has resolved the config.
            synchronized(crashKeysLock) {
                stampCrashReportKeys(configController.getPlayerId())
            }
            when (resolution) {
                is AdsConfigController.InitResolution.Resolved -> {
                    // The overlay is applied before the refusal check, so the refusal is judged on
                    // the config that would actually be used.
                    val config = MediationTestMode.apply(resolution.config, mediationTestMode)
                    if (blockInitializationIfRefused(config, startTimestamp)) {
                        return
                    }
                    adsConfig = config
                    // Only the lightweight components are updated here. Mediation receives the
                    // config through mediation.initialize in startMediationNow instead of
                    // onConfigurationChanged.
                    applyConfigToLightweightComponents(config)
                    // When startMediation is false, the config is kept and initializeMediation
                    // starts mediation later.
                    if (startMediation) {
                        startMediationNow()
                    } else {
                        WildLogger.log("[Init] config ready, mediation deferred", LogLevel.INFO)
                    }
                }
                is AdsConfigController.InitResolution.Failed -> {
                    // adsConfig stays null and the session is not blocked, so initializeMediation
                    // logs that no config was resolved, and a later initialize can try again.
                    adsAnalytics.initializationFail(
                        startTimestamp,
                        resolution.attempts,
                        AdError.FailedToInitializeSDK(resolution.errorMessage),
                        resolution.reason,
                    )
                    WildLogger.log(
                        "[Init] SDK initialization failed reason=" + resolution.reason.value +
                            " detail=" + resolution.errorMessage,
                        LogLevel.ERROR,
                    )
                }
            }
        } finally {
            // Also runs after the early returns and on exceptions, so waiters in
            // initializeMediationSuspend are never left suspended.
            isInitializing.value = false
        }
    }

    /**
     * Flow of a show: it reuses or creates the opportunity, clamps the wait, counts a pending
     * show, optionally waits for readiness, and then runs attempt. attempt checks for an ad
     * already showing, then the session refusal, then the placement rules, then the delegate gate,
     * and finally show hands the request to mediation. Every exit reaches releasePendingShow, and
     * every error reaches onShowResult.
     */
    private fun showFullScreenAd(
        placementId: String,
        adType: AdType,
        opportunityId: UUID?,
        onRewarded: ((AdOpportunityData) -> Unit)?,
        onClosed: ((AdOpportunityData) -> Unit)?,
        onShown: ((AdOpportunityData, AdError?) -> Unit)?,
        onFinished: ((AdOpportunityData, AdError?) -> Unit)?,
        customParams: Map<String, String> = emptyMap(),
        maxWaitMs: Long = 0L,
    ) {
        // An id from createAdOpportunity has already been reported as a view opportunity, so it is
        // not reported again below.
        val isExistingOpportunity = opportunityId != null
        val resolvedOpportunityId = opportunityId ?: UUID.randomUUID()
        val params = opportunityParamsFor(resolvedOpportunityId, adType, placementId, customParams)
        // Example: 90000 becomes 60000 and logs a warning, while -5 becomes 0 with no warning and
        // no wait.
        params.showMaxWaitMs = maxWaitMs.coerceIn(0L, 60000L)
        if (maxWaitMs > 60000L) {
            WildLogger.log("[Show] max_wait_ms clamped requested=$maxWaitMs max=60000", LogLevel.WARNING)
        }
        val showMaxWaitMs = params.showMaxWaitMs
        if (!isExistingOpportunity) {
            adsAnalytics.viewOpportunity(params)
        }
        // Every path below must call releasePendingShow exactly once for this request.
        pendingShows.incrementAndGet()

        // Several paths call the release: onShowResult, the end of show, the finally blocks and
        // cancellation. The compare-and-set makes only the first call count. Example with two
        // concurrent shows: the first release takes the count from 2 to 1 and does nothing else;
        // the second takes it from 1 to 0 and reattaches the idle input hook.
        val released = AtomicBoolean(false)
        // Runs at most once per show request.
        val releasePendingShow: () -> Unit = {
            if (released.compareAndSet(false, true) && pendingShows.decrementAndGet() == 0) {
                uiScope.launch { attachIdleInputToCurrentActivity() }
            }
        }
        // displayed notes a successful display, so that an error arriving afterwards still
        // reattaches the idle hook. offlineBypassActive pairs onFullScreenAdEnded with
        // onFullScreenAdStarted exactly once, whether the ad closes or fails.
        val displayed = AtomicBoolean(false)
        val offlineBypassActive = AtomicBoolean(false)

        // Receives mediation's show outcome and the local refusals. AdWithheld, meaning the
        // delegate declined, is recorded as a close with the placement manager and is not reported
        // as a failure. Every error goes to the delegate, onShown and onFinished. On success,
        // onFinished is called later by the close callback instead.
        val onShowResult: (AdError?, AdOpportunityParams) -> Unit = { error, opportunityParams ->
            releasePendingShow()
            if (error == null) {
                displayed.set(true)
            }
            if (error != null && displayed.compareAndSet(true, false)) {
                uiScope.launch { attachIdleInputToCurrentActivity() }
            }
            if (error is AdError.AdWithheld) {
                placementManager.adClosed(opportunityParams.placementId, opportunityParams.placementAdType)
            } else if (error != null) {
                adsAnalytics.viewOpportunityFail(error, opportunityParams)
            }
            if (error != null) {
                if (offlineBypassActive.getAndSet(false)) {
                    offlineBypass.onFullScreenAdEnded()
                }
                adsDelegate?.adDisplayFailed(error, opportunityParams.adOpportunityData)
            }
            onShown?.invoke(opportunityParams.adOpportunityData, error)
            if (error != null) {
                onFinished?.invoke(opportunityParams.adOpportunityData, error)
            }
        }

        // Used both before and after the delegate check, because a full-screen ad may start while
        // the request waits.
        val refuseAlreadyShowing: () -> Unit = {
            WildLogger.log(
                "[Show] refused placement=$placementId ad_type=$adType reason=already_showing_ad",
                LogLevel.WARNING,
            )
            onShowResult(AdError.AlreadyShowingAd(), params)
        }

        // The full-screen check runs again because show executes later, in a main-thread
        // coroutine. The close callback ends the offline bypass, clears displayed, reattaches the
        // hook, starts the next idle count, and then calls onClosed followed by onFinished with no error.
        val show: () -> Unit = show@{
            if (mediation.isShowingFullScreenAd()) {
                refuseAlreadyShowing()
                return@show
            }
            offlineBypassActive.set(true)
            offlineBypass.onFullScreenAdStarted()
            mediation.showFullScreenAd(
                params,
                onRewarded,
                { data: AdOpportunityData ->
                    if (offlineBypassActive.getAndSet(false)) {
                        offlineBypass.onFullScreenAdEnded()
                    }
                    displayed.set(false)
                    uiScope.launch {
                        attachIdleInputToCurrentActivity()
                        idleInterstitial.onAdClosed()
                    }
                    onClosed?.invoke(data)
                    onFinished?.invoke(data, null)
                },
                onShowResult,
            )
            // Releases as soon as the request is handed off, so the idle controller stops treating
            // it as pending even before mediation answers.
            releasePendingShow()
        }

        // The session refusal is checked before the placement rules. Only ConfigNotReady also logs
        // a view attempt and a view failure before the shared error path.
        val attempt: () -> Unit = attempt@{
            if (mediation.isShowingFullScreenAd()) {
                refuseAlreadyShowing()
                return@attempt
            }
            val error = initSkippedError() ?: placementManager.canShowPlacement(placementId, adType)
            val delegate = adsDelegate
            if (error != null) {
                if (error is AdError.ConfigNotReady) {
                    adsAnalytics.viewAttempt(params.getAdsViewParams())
                    adsAnalytics.viewFail(error, params)
                }
                onShowResult(error, params)
                return@attempt
            }
            // Without a delegate there is nothing to ask, so the show runs on the main thread
            // directly.
            if (delegate == null) {
                uiScope.launch {
                    try {
                        show()
                    } finally {
                        releasePendingShow()
                    }
                }
                return@attempt
            }
            // The delegate is asked on the main thread. A false answer ends the request as
            // AdWithheld.
            uiScope.launch {
                try {
                    if (delegate.evaluateDisplayAttempt(adType, placementId) == null) {
                        show()
                    } else {
                        onShowResult(AdError.AdWithheld(), params)
                    }
                } finally {
                    releasePendingShow()
                }
            }
        }

        // Waits only when a positive wait is requested, the session is not blocked and the ad is
        // not ready yet. On timeout, withTimeoutOrNull returns null and attempt still runs.
        // Example: with 5000 ms and an ad ready after 2 s, attempt runs at 2 s; if the ad never
        // becomes ready, it runs at 5 s.
        if (showMaxWaitMs > 0L && !initBlocked && !isPlacementReady(placementId, adType)) {
            uiScope.launch {
                try {
                    withTimeoutOrNull(showMaxWaitMs) { mediation.awaitAdReady(placementId, adType) }
                } catch (e: CancellationException) {
                    releasePendingShow()
                    throw e
                }
                attempt()
            }
            return
        }
        attempt()
    }

    /**
     * Logs every failure of the automatic idle show. Only the errors listed in refusesTheIdle call
     * onRefused on the controller; others, such as a missing ad, leave it as it is.
     */
    private fun showIdleInterstitial(placementId: String) {
        showInterstitialAd(placementId, null, null, { _: AdOpportunityData, error: AdError? ->
            if (error != null) {
                WildLogger.log(
                    "[Show] failed to show the automatic idle ad placement=" + placementId + " reason=" + error.code,
                    LogLevel.WARNING,
                )
            }
            if (error != null && refusesTheIdle(error)) {
                idleInterstitial.onRefused()
            }
        })
    }

    /**
     * Callers hold crashKeysLock. The keys that analytics sets for crash reports are also given to
     * telemetry as its session keys.
     */
    private fun stampCrashReportKeys(playerId: String) {
        val identity = sessionIdentity ?: return
        telemetry.setSessionKeys(adsAnalytics.setCrashReportKeys(identity.gameId, identity.sdkEnvironment, playerId))
    }

    /**
     * The mutex together with the initialized check makes mediation start at most once, even when
     * runInitialize and initializeMediation race. Without a config it returns and does nothing. If
     * mediation.initialize throws, the failure is reported and initialized stays false, so a later
     * call can try again.
     */
    suspend fun startMediationNow() {
        mediationStartMutex.withLock {
            val config = adsConfig ?: return
            if (initialized) {
                return
            }
            adQuality.onMediationStarting()
            try {
                mediation.setOnFullScreenAdCached {
                    uiScope.launch {
                        attachIdleInputToCurrentActivity()
                        idleInterstitial.onAdReady()
                    }
                }
                // The cached-ad hook is set before initialization, so ads cached during startup
                // already reattach the idle input.
                mediation.initialize(config, adsDelegate)
            } catch (e: Exception) {
                adsAnalytics.initializationFail(
                    initializationStartTimestamp,
                    0,
                    AdError.FailedToInitializeSDK(e.message ?: "mediation init failed"),
                    SdkInitFailureReason.MEDIATION_INIT_FAILED,
                )
                WildLogger.log("[Init] SDK initialization failed reason=mediation detail=" + e.message, LogLevel.ERROR)
                return
            }
            // Set only after mediation.initialize returned, so the gated paths never see a
            // half-started mediation.
            initialized = true
            WildLogger.logUnconditional("[Init] SDK initialized analytics_stack=$analyticsStackName")
            adsAnalytics.initializationSuccess(initializationStartTimestamp)
            // Debug panels never affect initialization.
            try {
                LoadMonitorPanel.showIfEnabled(this)
                BannerMonitorPanel.showIfEnabled(this)
                AdBehaviorPanel.INSTANCE.showIfEnabled(this)
                debugUiLauncherProvider()?.onSdkInitialized(this)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Only WildAdsMetadata instances are observed. On a paying-user change, the banner is
     * re-evaluated and the idle placement is chosen again from the current config.
     */
    private fun wireMetadataHook(metadata: IWildAdsMetadata) {
        (metadata as? WildAdsMetadata)?.`setOnPayingUserChanged$core_release` {
            reevaluateBannerForPayingUser()
            val config = adsConfig
            if (config != null) {
                applyIdlePlacement(config)
            }
        }
    }

    /**
     * Counts the impression at close time, then tells the placement manager that the ad closed.
     * Both full-screen show wrappers call it.
     */
    internal fun adClosed(data: AdOpportunityData, placementId: String) {
        placementManager.incrementImpressionCount(placementId)
        placementManager.adClosed(placementId, data.placementAdType)
    }

    /**
     * A null placement is checked as "". Before initialization it reports NOT_INITIALIZED and
     * returns false. After that, a missing cached ad is reported as NO_CACHED_AD.
     */
    override fun checkInterstitialAdFill(placementId: String?): Boolean {
        val placement = placementId ?: ""
        if (!isInitialized()) {
            reportNoFill(placement, AdType.INTERSTITIAL, NoFillReason.NOT_INITIALIZED)
            return false
        }
        val ready = mediation.isInterstitialAdReady(placement)
        if (!ready) {
            reportNoFill(placement, AdType.INTERSTITIAL, NoFillReason.NO_CACHED_AD)
        }
        return ready
    }

    /**
     * Same flow as the interstitial check, but for rewarded ads.
     */
    override fun checkRewardedAdFill(placementId: String?): Boolean {
        val placement = placementId ?: ""
        if (!isInitialized()) {
            reportNoFill(placement, AdType.REWARDED, NoFillReason.NOT_INITIALIZED)
            return false
        }
        val ready = mediation.isRewardedAdReady(placement)
        if (!ready) {
            reportNoFill(placement, AdType.REWARDED, NoFillReason.NO_CACHED_AD)
        }
        return ready
    }

    override fun clearCustomEventParams() {
        adsAnalytics.clearCustomEventParams()
    }

    override fun clearExcludedEventParams() {
        adsAnalytics.clearExcludedEventParams()
    }

    /**
     * Reports the opportunity now. Passing the returned id back to a show call keeps that show
     * from reporting it a second time.
     */
    override fun createAdOpportunity(adType: AdType, placementId: String?, customParams: Map<String, String>?): String {
        val opportunityId = UUID.randomUUID()
        adsAnalytics.viewOpportunity(opportunityParamsFor(opportunityId, adType, placementId, customParams))
        return opportunityId.toString()
    }

    fun currentDebugActivity(): Activity? = getForegroundActivity()

    /**
     * Main.immediate runs the destroy at once when already on the main thread; otherwise it is
     * dispatched there.
     */
    override fun destroyBanner(placementId: String) {
        uiScope.launch(Dispatchers.Main.immediate) { mediation.destroyHostedBanner(placementId) }
    }

    /**
     * True only after initialization and when the placement rules raise no error for this rewarded
     * placement.
     */
    override fun evaluateShowRewardedButtonOpportunity(placementId: String?): Boolean {
        if (!isInitialized()) {
            return false
        }
        return placementManager.canShowPlacement(placementId ?: "", AdType.REWARDED) == null
    }

    override fun getDisplayedBannerSize(placementId: String): BannerAdSize? =
        mediation.getDisplayedHostedBannerSize(placementId)

    override fun getInterstitialAdUnitIds(): List<String> = mediation.getInterstitialAdUnitIds()

    /**
     * Returns 0 when the placement manager has no state for the placement.
     */
    override fun getMaxViews(placementId: String?, adType: AdType): Int =
        getPlacementState(placementId ?: "", adType)?.maxImpressionsPerDay ?: 0

    override fun getOfflineBypassStatus(): OfflineBypassStatus = offlineBypass.currentStatus()

    internal fun getPlacementState(placementId: String, adType: AdType): PlacementState? =
        placementManager.getPlacementState(placementId, adType)

    override fun getPrioritizedInterstitialAds(): List<WildAdInfo> = mediation.getPrioritizedInterstitialAds()

    override fun getPrioritizedRewardedAds(): List<WildAdInfo> = mediation.getPrioritizedRewardedAds()

    /**
     * Returns the daily limit minus today's count, for example 5 - 3 = 2. With no state it returns
     * 0.
     */
    override fun getRemainingViews(placementId: String?, adType: AdType): Int {
        val state = getPlacementState(placementId ?: "", adType) ?: return 0
        return state.maxImpressionsPerDay - state.dailyImpressionCount
    }

    override fun getRewardedAdUnitIds(): List<String> = mediation.getRewardedAdUnitIds()

    override fun getSecondsToResetImpressionCount(placementId: String?): Int =
        placementManager.secondsToResetDailyImpressionCount()

    /**
     * Uses the caller's minimum revenue when given, and otherwise the config's effective minimum.
     * Before initialization or without a config it returns false.
     */
    override fun hasHighValueAdCached(minRevenueUsd: Double?): Boolean {
        if (!isInitialized()) {
            return false
        }
        val config = adsConfig ?: return false
        return mediation.hasCachedAdWorth(minRevenueUsd ?: config.highValueAdConfig.effectiveMinRevenueUsd)
    }

    /**
     * Dispatched like destroyBanner, through Main.immediate.
     */
    override fun hideBanner(placementId: String) {
        uiScope.launch(Dispatchers.Main.immediate) { mediation.hideHostedBanner(placementId) }
    }

    /**
     * onComplete is called exactly once: right away when beginInitialize refuses, or on the async
     * scope after runInitialize finishes, whatever the outcome. This path passes no fallback
     * config.
     */
    override fun initialize(
        gameId: String,
        sdkEnvironment: String,
        playerId: String,
        activity: Activity,
        adsDelegate: IAdsDelegate?,
        startMediation: Boolean,
        timeoutMs: Long,
        config: WildAdsConfig?,
        testMode: Boolean,
        onComplete: () -> Unit,
    ) {
        if (!beginInitialize()) {
            onComplete()
            return
        }
        asyncScope.launch {
            runInitialize(
                gameId,
                sdkEnvironment,
                playerId,
                activity,
                adsDelegate,
                config,
                null,
                startMediation,
                timeoutMs,
                testMode,
            )
            onComplete()
        }
    }

    override fun initializeMediation(onComplete: () -> Unit) {
        // Returns at once. The work, including the wait for a running initialize, happens on the
        // async scope.
        asyncScope.launch { initializeMediationSuspend(onComplete) }
    }

    /**
     * Does nothing before initialize has been called. Otherwise it suspends until isInitializing
     * is false, then starts mediation unless the session is blocked or no config was resolved.
     * onComplete runs on every path.
     */
    internal suspend fun initializeMediationSuspend(onComplete: () -> Unit = {}) {
        if (!initializeCalled) {
            WildLogger.log("[Init] initializeMediation called before initialize; ignoring", LogLevel.WARNING)
            onComplete()
            return
        }
        // Returns at once when no initialize is in flight, for example when the SDK is already
        // initialized; startMediationNow then returns without work.
        isInitializing.first { !it }
        if (initBlocked) {
            WildLogger.log("[Init] initializeMediation ignored; initialization is refused for this session", LogLevel.DEBUG)
        } else if (adsConfig == null) {
            WildLogger.log("[Init] initializeMediation with no config; initialize did not resolve one", LogLevel.WARNING)
        } else {
            startMediationNow()
        }
        onComplete()
    }

    override fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean =
        mediation.isInterstitialAdUnitLoaded(adUnitId)

    override fun isMaxImpressionsPerDayEnabled(placementId: String?, adType: AdType): Boolean =
        getPlacementState(placementId ?: "", adType)?.maxImpressionsPerDayEnabled ?: false

    override fun isRewardedAdUnitLoaded(adUnitId: String): Boolean =
        mediation.isRewardedAdUnitLoaded(adUnitId)

    /**
     * Returns false before initialization, without asking mediation.
     */
    override fun isShowingFullScreenAd(): Boolean {
        if (!isInitialized()) {
            return false
        }
        return mediation.isShowingFullScreenAd()
    }

    override fun logCustomImpression(impression: CustomAdImpression) {
        adsAnalytics.customImpression(impression)
    }

    /**
     * A missing id or one that does not parse as a UUID is dropped with a warning. Otherwise the
     * failure is reported against that opportunity, with the reason passed through adErrorFor.
     */
    override fun logOpportunityFailed(opportunityId: String?, adType: AdType, placementId: String?, reason: String?) {
        val uuid = if (opportunityId != null) runCatching { UUID.fromString(opportunityId) }.getOrNull() else null
        if (uuid == null) {
            WildLogger.log("[Show] logOpportunityFailed dropped; no opportunity id", LogLevel.WARNING)
            return
        }
        adsAnalytics.viewOpportunityFail(adErrorFor(reason), opportunityParamsFor(uuid, adType, placementId, null))
    }

    override fun onCreate(owner: LifecycleOwner) {
    }

    override fun onDestroy(owner: LifecycleOwner) {
    }

    override fun onPause(owner: LifecycleOwner) {
        // The idle controller tracks foreground state through these pause and resume events.
        idleInterstitial.setInForeground(false)
    }

    override fun onResume(owner: LifecycleOwner) {
        idleInterstitial.setInForeground(true)
    }

    /**
     * Telemetry and the config refresh check run even before initialization. After it, the order
     * is: record the foreground with the full-screen state, update placements, try the
     * back-from-background interstitial, attempt config recovery, and notify the offline bypass.
     */
    override fun onStart(owner: LifecycleOwner) {
        telemetry.onForeground()
        configController.maybeRefreshOnForeground()
        if (!isInitialized()) {
            return
        }
        adsAnalytics.recordAppForeground(mediation.isShowingFullScreenAd())
        placementManager.onStart(owner)
        tryShowInterstitialFromBackground()
        configController.maybeRecover()
        offlineBypass.onForeground()
    }

    override fun onStop(owner: LifecycleOwner) {
        // Telemetry always hears about the background. The placement manager does so only after
        // initialization.
        telemetry.onBackground()
        if (!isInitialized()) {
            return
        }
        placementManager.onStop(owner)
    }

    /**
     * Does nothing before initialization, because mediation has no banner to re-evaluate yet.
     */
    fun reevaluateBannerForPayingUser() {
        if (!isInitialized()) {
            return
        }
        mediation.reevaluateBanner()
    }

    override fun removeConfigParams(keys: Set<String>) {
        // Before initialization, or when nothing changed, the change is only stored in the
        // controller and no refresh is started.
        val changed = configController.removeConfigParams(keys)
        if (isInitialized() && changed) {
            configController.refreshForParamsChange()
        }
    }

    override fun removeCustomEventParams(keys: Set<String>) {
        adsAnalytics.removeCustomEventParams(keys)
    }

    /**
     * Always reports the opportunity first, then either a failure or a start for the same id.
     * Before initialization the failure is the session refusal, or ConfigNotReady when there is
     * none.
     */
    override fun reportRewardedButtonAnalytics(placementId: String?) {
        val opportunityId = UUID.randomUUID()
        val placement = placementId ?: ""
        adsAnalytics.rewardedButtonViewOpportunity(placement, opportunityId)
        if (!isInitialized()) {
            adsAnalytics.rewardedButtonViewFail(placement, opportunityId, initSkippedError() ?: AdError.ConfigNotReady())
            return
        }
        val error = placementManager.canShowPlacement(placement, AdType.REWARDED)
        if (error != null) {
            adsAnalytics.rewardedButtonViewFail(placement, opportunityId, error)
            return
        }
        adsAnalytics.rewardedButtonViewStart(placement, opportunityId)
    }

    override fun setConfigParams(params: Map<String, String>) {
        // Triggers a refresh only when initialized and the stored params actually changed.
        val changed = configController.setConfigParams(params)
        if (isInitialized() && changed) {
            configController.refreshForParamsChange()
        }
    }

    override fun setCreativeIds(creativeIds: List<String>) {
        ecpmMultiplierCalculator.setCreativeIds(creativeIds)
    }

    override fun setCustomEventParams(params: Map<String, String>) {
        adsAnalytics.setCustomEventParams(params)
    }

    override fun setExcludedEventParams(keys: Set<String>) {
        adsAnalytics.setExcludedEventParams(keys)
    }

    override fun setOfflineBypassListener(listener: IOfflineBypassListener?) {
        offlineBypass.setListener(listener)
    }

    /**
     * Analytics always receives the update together with the changed flag. Mediation is notified
     * only when the stored consent changed.
     */
    override fun setUserConsent(consent: Boolean) {
        val changed = ConsentManager.setUserConsent(consent)
        adsAnalytics.userConsentUpdate(consent, changed)
        if (changed) {
            mediation.onConsentChanged()
        }
    }

    /**
     * ConfigNotReady does not stop a hosted banner: the request still goes to mediation. Any other
     * refusal is reported and passed to onFailed. An error returned by mediation is passed to
     * onFailed only when a callback was given.
     */
    override fun showBanner(placementId: String, container: ViewGroup, onFailed: ((AdError) -> Unit)?) {
        val error = initSkippedError() ?: placementManager.canShowBanner(placementId)
        if (error != null && error !is AdError.ConfigNotReady) {
            WildLogger.log(
                "[Banner] hosted banner not shown placement=" + placementId + " reason=" + error.message,
                LogLevel.DEBUG,
            )
            adsAnalytics.bannerViewOpportunityFail(BannerViewOpportunity(placementId), error)
            onFailed?.invoke(error)
        } else {
            val showError = mediation.showHostedBanner(placementId, container, onFailed)
            if (showError != null && onFailed != null) {
                onFailed(showError)
            }
        }
    }

    /**
     * Opens the debug view on the foreground activity when both exist. Otherwise it logs why it
     * could not: no activity on screen, or no debug UI in the build.
     */
    override fun showDebugView() {
        val launcher = debugUiLauncherProvider()
        val foregroundActivity = getForegroundActivity()
        if (launcher != null && foregroundActivity != null) {
            launcher.show(foregroundActivity, this)
            return
        }
        if (launcher != null) {
            WildLogger.log("[Debug] no activity on screen to open the debug console on", LogLevel.WARNING)
            return
        }
        WildLogger.log("[Debug] debug UI not present in this build, add the debug artifact to debug builds", LogLevel.INFO)
    }

    /**
     * Wraps onClosed so that the caller's callback runs first, followed by the impression count
     * and the placement close.
     */
    override fun showInterstitialAd(
        placementId: String,
        opportunityId: UUID?,
        onClosed: ((AdOpportunityData) -> Unit)?,
        onShown: ((AdOpportunityData, AdError?) -> Unit)?,
        customParams: Map<String, String>,
        maxWaitMs: Long,
        onFinished: ((AdOpportunityData, AdError?) -> Unit)?,
    ) {
        val closed: (AdOpportunityData) -> Unit = { data ->
            onClosed?.invoke(data)
            adClosed(data, placementId)
        }
        showFullScreenAd(placementId, AdType.INTERSTITIAL, opportunityId, null, closed, onShown, onFinished, customParams, maxWaitMs)
    }

    /**
     * Same wrapping as the interstitial; onRewarded is passed straight through to mediation.
     */
    override fun showRewardedAd(
        placementId: String,
        opportunityId: UUID?,
        onRewarded: ((AdOpportunityData) -> Unit)?,
        onClosed: ((AdOpportunityData) -> Unit)?,
        onShown: ((AdOpportunityData, AdError?) -> Unit)?,
        customParams: Map<String, String>,
        maxWaitMs: Long,
        onFinished: ((AdOpportunityData, AdError?) -> Unit)?,
    ) {
        val closed: (AdOpportunityData) -> Unit = { data ->
            onClosed?.invoke(data)
            adClosed(data, placementId)
        }
        showFullScreenAd(placementId, AdType.REWARDED, opportunityId, onRewarded, closed, onShown, onFinished, customParams, maxWaitMs)
    }

    override fun startCachingVideoAds() {
        mediation.startCachingVideoAds()
    }

    override fun trackAppEvent(eventName: String, params: Map<String, String>) {
        mediation.trackAppEvent(eventName, params)
    }

    /**
     * Picks the first interstitial placement flagged for back-from-background, in the map's
     * iteration order. It does nothing without a config, without such a placement, or while a
     * full-screen ad is showing.
     */
    internal fun tryShowInterstitialFromBackground() {
        val config = adsConfig ?: return
        val entry = config.interstitialPlacementConfigs.entries
            .firstOrNull { it.value.triggerWhenBackFromBackground == true } ?: return
        if (!mediation.isShowingFullScreenAd()) {
            showInterstitialAd(entry.key, null, null, { _: AdOpportunityData, error: AdError? ->
                if (error != null) {
                    WildLogger.log("[Show] failed to show the automatic background ad", LogLevel.WARNING)
                }
            })
        }
    }

    /**
     * Goes through the same mediation and key check as recovery, but without the equality check,
     * so an identical config reapplies every component.
     */
    fun updateConfig(config: WildAdsConfig) {
        applyConfigInPlace(config)
    }

    /**
     * A null id becomes "" and, like any string that is not a UUID, is reported to telemetry and
     * ignored.
     */
    override fun updatePlayerId(playerId: String?) {
        val id = playerId ?: ""
        try {
            UUID.fromString(id)
        } catch (e: Exception) {
            telemetry.reportError(TelemetryErrorCode.INVALID_PLAYER_ID_UPDATE, "playerId must be a valid UUID", e)
            return
        }
        // Updated under the lock so that the stamped crash keys always match the controller's
        // current playerId.
        synchronized(crashKeysLock) {
            configController.updatePlayerId(id)
            stampCrashReportKeys(configController.getPlayerId())
        }
        if (!isInitialized()) {
            return
        }
        // A config refresh for the new player happens only after initialization.
        configController.refreshForPlayerChange()
    }

    /**
     * The global-banner calls go straight to mediation on the caller's thread, unlike the
     * hosted-banner calls, which are dispatched to the main thread.
     */
    override fun getDisplayedBannerSize(): BannerAdSize? = mediation.getDisplayedBannerSize()

    override fun destroyBanner() {
        mediation.destroyBanner()
    }

    override fun hideBanner() {
        mediation.hideBanner()
    }

    /**
     * Suspending form without a callback. It returns at once when beginInitialize refuses, and
     * otherwise runs runInitialize in the caller's coroutine, with an optional fallback config.
     */
    suspend fun initialize(
        gameId: String,
        sdkEnvironment: String,
        playerId: String,
        activity: Activity,
        adsDelegate: IAdsDelegate?,
        localConfig: WildAdsConfig? = null,
        fallbackConfig: WildAdsConfig? = null,
        startMediation: Boolean = true,
        timeoutMs: Long = 0L,
        testMode: Boolean = false,
    ) {
        if (!beginInitialize()) {
            return
        }
        runInitialize(
            gameId,
            sdkEnvironment,
            playerId,
            activity,
            adsDelegate,
            localConfig,
            fallbackConfig,
            startMediation,
            timeoutMs,
            testMode,
        )
    }

    /**
     * The first non-null error wins: the session refusal, then the placement rules under the fixed
     * "global-banner" id, then mediation's own show result, which is only requested when the
     * earlier checks pass. Unlike hosted banners, ConfigNotReady counts as a failure here.
     */
    override fun showBanner(positions: BannerPositions, onFailed: ((AdError) -> Unit)?) {
        val error = initSkippedError()
            ?: placementManager.canShowBanner("global-banner")
            ?: mediation.showBanner(positions)
        if (error != null) {
            WildLogger.log("[Banner] banner not shown reason=" + error.message, LogLevel.DEBUG)
            adsAnalytics.bannerViewOpportunityFail(BannerViewOpportunity("global-banner"), error)
            onFailed?.invoke(error)
        }
    }

    override fun showBanner(position: BannerAutoPosition, onFailed: ((AdError) -> Unit)?) {
        // Expands a single auto position into BannerPositions.all and reuses the positions
        // overload.
        showBanner(BannerPositions.all(position), onFailed)
    }

    override fun showBanner(placementId: String, frame: HostedBannerFrame, onFailed: ((AdError) -> Unit)?) {
        // The container for the frame is obtained on the main thread, and the ViewGroup overload
        // then applies the same checks.
        uiScope.launch(Dispatchers.Main.immediate) {
            val container = getForegroundActivity()?.let { hostedBannerSlots.place(it, placementId, frame) } ?: return@launch
            showBanner(placementId, container, onFailed)
        }
    }
}
