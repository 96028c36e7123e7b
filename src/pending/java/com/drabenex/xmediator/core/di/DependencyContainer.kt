/*
 * Wires the SDK's object graph as one process-wide singleton. initialize must run first: it stores
 * the Application, app key and client version and builds the shared OkHttpClient. Most other
 * members are `by lazy` properties whose create functions read further lazies, so the first access
 * to one value can build a whole chain, and each link is then cached for the rest of the process.
 * Public create functions build fresh per-ad objects (fullscreen ads, waterfall, timed, cache,
 * prebid and tracking actions) from those shared instances. They read XMediatorToggles at build
 * time to choose clocks, waterfall services, host interceptors and cache reports.
 */
package com.drabenex.xmediator.core.di

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import com.drabenex.xmediator.consent.ConsentAdapter
import com.drabenex.xmediator.consent.ConsentService
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.domain.adprovider.AdProviderFactory
import com.drabenex.xmediator.core.domain.adprovider.adrepository.AdRepositoryLoader
import com.drabenex.xmediator.core.domain.adprovider.adrepository.AdRepositoryManager
import com.drabenex.xmediator.core.domain.adprovider.adrepository.AdRepositoryServiceFactory
import com.drabenex.xmediator.core.domain.adprovider.manual.ManualAdLoader
import com.drabenex.xmediator.core.domain.adprovider.manual.ManualAdProviderFactory
import com.drabenex.xmediator.core.domain.adprovider.waterfall.CacheAction
import com.drabenex.xmediator.core.domain.adrepository.AdRepositoryCache
import com.drabenex.xmediator.core.domain.adrepository.AdRepositoryEnabledCheck
import com.drabenex.xmediator.core.domain.adrepository.AdRepositoryService
import com.drabenex.xmediator.core.domain.adrepository.CacheReport
import com.drabenex.xmediator.core.domain.adrepository.EventOrRepository
import com.drabenex.xmediator.core.domain.adrepository.WaterfallInstance
import com.drabenex.xmediator.core.domain.adrepository.entities.AdCacheMapper
import com.drabenex.xmediator.core.domain.adrepository.entities.AdCacheType
import com.drabenex.xmediator.core.domain.adrepository.utils.PreferenceProvider
import com.drabenex.xmediator.core.domain.buffer.BufferService
import com.drabenex.xmediator.core.domain.cache.CacheFactory
import com.drabenex.xmediator.core.domain.cache.CacheStorage
import com.drabenex.xmediator.core.domain.cmp.CmpService
import com.drabenex.xmediator.core.domain.consent.ConsentRepository
import com.drabenex.xmediator.core.domain.consent.ConsentState
import com.drabenex.xmediator.core.domain.consent.ConsentStorage
import com.drabenex.xmediator.core.domain.consent.DefaultConsentState
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.core.Clock
import com.drabenex.xmediator.core.domain.core.SystemClock
import com.drabenex.xmediator.core.domain.core.SystemTimeProvider
import com.drabenex.xmediator.core.domain.fullscreen.FullscreenAd
import com.drabenex.xmediator.core.domain.fullscreen.FullscreenAdRequest
import com.drabenex.xmediator.core.domain.initialization.InitializationDataSource
import com.drabenex.xmediator.core.domain.initialization.InitializationService
import com.drabenex.xmediator.core.domain.initialization.SessionManager
import com.drabenex.xmediator.core.domain.mediation.MediationBridge
import com.drabenex.xmediator.core.domain.mediation.MediationInteractor
import com.drabenex.xmediator.core.domain.prebid.ClientBidderFactory
import com.drabenex.xmediator.core.domain.prebid.ServerBidderResolver
import com.drabenex.xmediator.core.domain.stats.StatsService
import com.drabenex.xmediator.core.domain.tracking.AllowAllEventFilter
import com.drabenex.xmediator.core.domain.tracking.BatchProvider
import com.drabenex.xmediator.core.domain.tracking.EventReporter
import com.drabenex.xmediator.core.domain.tracking.ListEventFilter
import com.drabenex.xmediator.core.domain.tracking.TestDeviceSettingsRepository
import com.drabenex.xmediator.core.domain.tracking.TrackingAction
import com.drabenex.xmediator.core.domain.tracking.TrackingDependencies
import com.drabenex.xmediator.core.domain.tracking.TrackingService
import com.drabenex.xmediator.core.domain.tracking.TrackingTimer
import com.drabenex.xmediator.core.domain.tracking.WaterfallTracker
import com.drabenex.xmediator.core.domain.tracking.batch.BatchEventHandler
import com.drabenex.xmediator.core.domain.tracking.batch.BatchRequestFactory
import com.drabenex.xmediator.core.domain.tracking.batch.EventBatcher
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesRepository
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesStore
import com.drabenex.xmediator.core.domain.waterfall.WaterfallDependencies
import com.drabenex.xmediator.core.domain.waterfall.WaterfallService
import com.drabenex.xmediator.core.domain.waterfall.WaterfallStatsTracker
import com.drabenex.xmediator.core.domain.waterfall.actions.DefaultLoadAction
import com.drabenex.xmediator.core.domain.waterfall.actions.LoadAction
import com.drabenex.xmediator.core.domain.waterfall.actions.TimedAction
import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallAction
import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallLoadAction
import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallLoader
import com.drabenex.xmediator.core.domain.waterfall.actions.prebid.PrebidAction
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequest
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequestBuilder
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequestFactory
import com.drabenex.xmediator.core.domain.waterfall.instancecaching.InstanceCache
import com.drabenex.xmediator.core.domain.waterfall.instancecaching.InstanceCacheService
import com.drabenex.xmediator.core.domain.waterfall.instancecaching.InstanceCacheStore
import com.drabenex.xmediator.core.infrastructure.api.BatchEventsApi
import com.drabenex.xmediator.core.infrastructure.api.InitializationApi
import com.drabenex.xmediator.core.infrastructure.api.WaterfallApi
import com.drabenex.xmediator.core.infrastructure.api.WaterfallApiAdapter
import com.drabenex.xmediator.core.infrastructure.api.cache.CacheApi
import com.drabenex.xmediator.core.infrastructure.api.cache.CachingWaterfallApi
import com.drabenex.xmediator.core.infrastructure.api.interceptors.ApiKeyInterceptor
import com.drabenex.xmediator.core.infrastructure.api.interceptors.AppInterceptors
import com.drabenex.xmediator.core.infrastructure.api.interceptors.HeadersInterceptor
import com.drabenex.xmediator.core.infrastructure.api.interceptors.LoggingInterceptor
import com.drabenex.xmediator.core.infrastructure.api.interceptors.RetryInterceptor
import com.drabenex.xmediator.core.infrastructure.api.interceptors.hostswitch.HostSwitchCoordinator
import com.drabenex.xmediator.core.infrastructure.api.interceptors.hostswitch.HostSwitchInterceptor
import com.drabenex.xmediator.core.infrastructure.api.interceptors.hostswitch.HostSwitchPingApi
import com.drabenex.xmediator.core.infrastructure.api.interceptors.hostswitch.HostSwitchPinger
import com.drabenex.xmediator.core.infrastructure.api.interceptors.hostswitch.HostSwitchRepository
import com.drabenex.xmediator.core.infrastructure.api.interceptors.hostswitch.HostSwitchUrlResolver
import com.drabenex.xmediator.core.infrastructure.api.interceptors.hostswitch.PassThroughInterceptor
import com.drabenex.xmediator.core.infrastructure.datastore.CacheDataStore
import com.drabenex.xmediator.core.infrastructure.datastore.DataStoreRepository
import com.drabenex.xmediator.core.infrastructure.dto.SdkConfig
import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.AnrService
import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.action.AnrAction
import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorTrackingCommon
import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorTrackingCommonService
import com.drabenex.xmediator.core.infrastructure.errortracking.common.repository.ErrorTrackingRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.CrashTracker
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.action.CrashReportAction
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.infrastructure.CrashInfrastructure
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.service.ErrorTrackingService
import com.drabenex.xmediator.core.infrastructure.errortracking.infrastructure.ErrorTrackingApi
import com.drabenex.xmediator.core.infrastructure.errortracking.init.domain.ErrorTrackingInit
import com.drabenex.xmediator.core.infrastructure.errortracking.nativecrash.infrastructure.NativeCrashInfrastructure
import com.drabenex.xmediator.core.infrastructure.prebid.InterstitialClientBidderFactory
import com.drabenex.xmediator.core.infrastructure.prebid.InterstitialServerBidderFactory
import com.drabenex.xmediator.core.infrastructure.prebid.VideoClientBidderFactory
import com.drabenex.xmediator.core.infrastructure.prebid.VideoServerBidderFactory
import com.drabenex.xmediator.core.infrastructure.providers.CachingMediationProvider
import com.drabenex.xmediator.core.infrastructure.providers.ConsentProvider
import com.drabenex.xmediator.core.infrastructure.providers.DataStoreBatchProvider
import com.drabenex.xmediator.core.infrastructure.providers.ProviderDetails
import com.drabenex.xmediator.core.infrastructure.providers.ProviderFactory
import com.drabenex.xmediator.core.infrastructure.providers.ReflectionHelper
import com.drabenex.xmediator.core.infrastructure.providers.StorageProvider
import com.drabenex.xmediator.core.infrastructure.providers.UuidGenerator
import com.drabenex.xmediator.core.infrastructure.repositories.InitializationLocalDataSource
import com.drabenex.xmediator.core.infrastructure.repositories.InitializationRepository
import com.drabenex.xmediator.core.infrastructure.repositories.KeyValueStore
import com.drabenex.xmediator.core.infrastructure.repositories.NotifierRepository
import com.drabenex.xmediator.core.infrastructure.repositories.RepositoriesFactory
import com.drabenex.xmediator.core.infrastructure.repositories.SdkSettingsRepository
import com.drabenex.xmediator.core.infrastructure.repositories.TrackingDataStore
import com.drabenex.xmediator.core.infrastructure.repositories.TrackingRepository
import com.drabenex.xmediator.core.infrastructure.repositories.WaterfallRepository
import com.drabenex.xmediator.core.utils.AdTimeoutTracker
import com.drabenex.xmediator.core.utils.Dispatchers2
import com.drabenex.xmediator.core.utils.HostSupplier
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import com.drabenex.xmediator.core.utils.logging.service.LoggersFactory
import com.drabenex.xmediator.core.utils.short
import com.google.gson.Gson
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.EventPayloadFactory
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.action.SaveViewerEvent
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.infrastructure.repository.InMemoryEventViewerRepository
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.SelectedNetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.GetSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.infrastructure.DataStoreSelectedNetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.report.infrastructure.InMemoryNetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.DebuggingSuiteRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusMapperService
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusService
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.DebuggingSuiteRepositoryDefault
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.InMemoryImagesRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.OkHttpImageDownloader
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.OneShakeDetector
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.CacheNetworkStatusMapperService
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.HeliumAdaptersNetworkStatusProvider
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.MetaViaAdMobNetworkStatusProvider
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.NetworkStatusProvider
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.ReflectionNetworkStatusMapperService
import com.weldedor.android.xmediator.core.debuggingsuite.testingtools.domain.TestingToolsService
import com.weldedor.android.xmediator.core.debuggingsuite.testingtools.infrastructure.DefaultTestingToolsRepository
import com.weldedor.android.xmediator.core.di.DIComponent
import com.weldedor.android.xmediator.core.domain.context.ToggleableActivityProvider
import okhttp3.Interceptor
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.ref.WeakReference
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

/**
 * As an object it is created on first reference. At that point only reflectionHelper, cacheStore
 * and networkRepository are built eagerly, and none of them is handed the Application, so
 * referencing the object before initialize does not throw.
 */
internal object DependencyContainer {

    /**
     * Backing value for application; it stays null until initialize assigns it, and nothing in
     * this object clears it again.
     */
    private var applicationInstance: Application? = null

    /**
     * Assigned only in initialize, and it is the one value isInitialized checks. coreConfiguration
     * and ApiKeyInterceptor both read it, so building either one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appKey: String

    /**
     * Copied from InitSettings on each initialize call. coreConfiguration copies it only once,
     * when first built, so a value changed by a later initialize never reaches AppDetails.
     */
    var clientVersion: String? = null
        private set

    /**
     * Built in initialize and shared by both Retrofit instances; any API lazy touched before
     * initialize fails because this lateinit is still unset.
     */
    lateinit var okHttpClient: OkHttpClient

    /**
     * Neither this object nor initialize assigns it, so a caller must set it before
     * createPrebidActionWithFactories runs, where it is handed to PrebidAction.
     */
    lateinit var activityProvider: ToggleableActivityProvider

    /**
     * Every create function that needs a Context goes through this getter, which throws
     * IllegalStateException before initialize. A Kotlin lazy whose initializer throws stays unset,
     * so the same property is simply built again on its next access once initialize has run.
     */
    val application: Application
        get() = applicationInstance
            ?: error(
                "Application should not be null. Make sure to call XMediator.initialize() " +
                    "before requesting any ads.",
            )

    /**
     * Built eagerly and shared by coreConfiguration, which takes its params, and by the
     * reflection-based network status mapper.
     */
    val reflectionHelper: ReflectionHelper = ReflectionHelper()

    /**
     * The downloader gets its own default OkHttpClient, so image requests do not pass through
     * AppInterceptors or the cookie jar set up in initialize.
     */
    internal val imageDownloader: OkHttpImageDownloader by lazy { createImageDownloader() }

    internal val cmpService: CmpService by lazy { createCmpService() }

    /**
     * One CacheFactory for the whole process: timed actions, cache actions and cache reports all
     * receive or call this same instance.
     */
    private val cacheStore: CacheFactory = CacheFactory(CacheStorage())

    /**
     * Holds a UserPropertiesService under the UserPropertiesStore type. userPropertiesRepository
     * wraps this single instance, and every request, tracking, mediation and API key object
     * receives that repository.
     */
    private val userPropertiesService: UserPropertiesStore by lazy { createUserPropertiesService() }

    private val userPropertiesRepository: UserPropertiesRepository by lazy { createUserPropertiesRepository() }

    /**
     * The single consent state instance; createCmpService and createConsentRepository both receive
     * it, so the CMP service and the consent repository work on the same object.
     */
    private val consentState: ConsentState by lazy { createConsentState() }

    private val consentAdapter: ConsentAdapter by lazy { createConsentAdapter() }

    /**
     * Built from consentState and consentAdapter; consentService, providerDetails, mediation and
     * most per-ad builders below share this one repository.
     */
    private val consentRepository: ConsentRepository by lazy { createConsentRepository() }

    internal val consentService: ConsentService by lazy { createConsentService() }

    /**
     * Read from the Application on first use; getAppVersionName looks up package info under this
     * name.
     */
    private val packageName: String by lazy { getPackageName2() }

    private val appVersion: String by lazy { getAppVersionName() }

    /**
     * AppDetails captures appKey, packageName, appVersion, clientVersion and
     * reflectionHelper.params() once. Every request, batch and tracking object built afterwards
     * shares that snapshot.
     */
    private val coreConfiguration: AppDetails by lazy { createCoreConfiguration() }

    internal val storageProvider: TestDeviceSettingsRepository by lazy { createStorageProvider() }

    internal val selectedNetworkRepository: SelectedNetworkRepository by lazy { createSelectedNetworkRepository() }

    /**
     * The shared Dispatchers2 passed to most services. createCoroutineScope, the network status
     * mapper and NetworkStatusService each make their own Dispatchers2 instead.
     */
    internal val helperUtils: Dispatchers2 by lazy { createHelperUtils() }

    private val statsService: StatsService by lazy { createStatsService() }

    /**
     * A SystemClock held in a field named coreState. createTimeProvider returns it only when the
     * latency-fix toggle is disabled, while error tracking, crash infrastructure, trackingService
     * and SaveViewerEvent always use it.
     */
    private val coreState: SystemClock by lazy { createCoreState() }

    /**
     * A SystemTimeProvider; createTimeProvider returns it whenever the latency-fix toggle is not
     * disabled.
     */
    private val userState: SystemTimeProvider by lazy { createUserState() }

    /**
     * One EventBatcher shared by every TrackingAction that createTrackingAction builds.
     */
    private val batchTracking: BatchEventHandler by lazy { createBatchTracking() }

    internal val crashInfrastructure: CrashInfrastructure by lazy { createCrashInfrastructure() }

    internal val nativeCrashInfrastructure: NativeCrashInfrastructure by lazy { createNativeCrashInfrastructure() }

    internal val errorTrackingRepository: ErrorTrackingRepository by lazy { createErrorTrackingRepository() }

    internal val errorTrackingCommon: ErrorTrackingCommon by lazy { createErrorTrackingCommon() }

    internal val errorTrackingCommonService: ErrorTrackingCommonService by lazy { createErrorTrackingCommonService() }

    internal val errorTrackingService: ErrorTrackingService by lazy { createErrorTrackingService() }

    internal val coroutineScope: CoroutineScope by lazy { createCoroutineScope() }

    internal val trackingRepository: TrackingRepository by lazy { createTrackingRepository() }

    internal val crashTracker: CrashTracker by lazy { createCrashTracker() }

    internal val anrService: AnrService by lazy { createAnrService() }

    internal val errorTrackingInit: ErrorTrackingInit by lazy { createErrorTrackingInit() }

    internal val mediationBridge: MediationBridge by lazy { createMediationBridge() }

    private val hostSwitchRepository: HostSwitchRepository by lazy { createHostSwitchRepository() }

    /**
     * Chosen once, from hostSwitchingEnabled at first access; later toggle changes do not swap the
     * interceptor already registered with AppInterceptors.
     */
    private val hostSwitchInterceptor: Interceptor by lazy { createHostSwitchInterceptor() }

    /**
     * Building this Retrofit is what adds the host switch, logging, retry and API key interceptors
     * to AppInterceptors. That happens on first access to the initialization, waterfall, batch
     * events or error tracking API.
     */
    private val retrofitWithInterceptors: Retrofit by lazy { createRetrofitWithInterceptors() }

    /**
     * Plain Retrofit used only for HostSwitchPingApi; it shares okHttpClient, but building it
     * registers no interceptors.
     */
    private val retrofit: Retrofit by lazy { createRetrofit() }

    private val initializationApi: InitializationApi by lazy { createInitializationApi() }

    private val waterfallApi: WaterfallApi by lazy { createWaterfallApi() }

    private val batchEventsApi: BatchEventsApi by lazy { createApi() }

    internal val errorTrackingApi: ErrorTrackingApi by lazy { createErrorTrackingApi() }

    private val hostSwitchPingApi: HostSwitchPingApi by lazy { createHostSwitchPingApi() }

    private val batchProvider: BatchProvider by lazy { createBatchProvider() }

    private val repositoriesFactory: KeyValueStore by lazy { createRepositoriesFactory() }

    private val initializationRepository: InitializationRepository by lazy { createInitializationRepository() }

    private val cacheDataStore: WaterfallLoader by lazy { createCacheDataStore() }

    private val dataStoreRepository: InitializationDataSource by lazy { createDataStoreRepository() }

    /**
     * Read once from dataStoreRepository. If no config is stored at first access, null is cached
     * and stays null for the process, even if a config is saved later.
     */
    private val sdkConfigProvider: SdkConfig? by lazy { getSdkConfig() }

    internal val waterfallEvents: WaterfallDependencies by lazy { createWaterfallEvents() }

    private val cacheApi: CacheApi by lazy { createCacheApi() }

    private val waterfallRepository: WaterfallService by lazy { createWaterfallRepository() }

    /**
     * Null exactly when sdkConfigProvider is null; createWaterfallService is its only reader.
     */
    private val nullableWaterfallRepository: WaterfallService? by lazy { createNullableWaterfallRepository() }

    private val eventOrRepository: EventOrRepository by lazy { createEventOrRepository() }

    private val instanceCache: InstanceCacheStore by lazy { createInstanceCache() }

    private val instanceCacheService: InstanceCacheService by lazy { createInstanceCacheService() }

    internal val waterfallInstance: WaterfallInstance by lazy { createWaterfallInstance() }

    private val adRepositoryManager: AdRepositoryManager by lazy { createAdRepositoryManager() }

    private val manualMediationProvider: ManualAdLoader by lazy { createManualMediationProvider() }

    private val manualAdProvider: ManualAdProviderFactory by lazy { createManualAdProvider() }

    private val adRepositoryLoader: AdRepositoryLoader by lazy { createAdRepositoryLoader() }

    internal val adRepositoryService: AdRepositoryService by lazy { createAdRepositoryService() }

    /**
     * Holds the ConsentProvider built from batchProvider and providerDetails. Waterfall requests,
     * tracking dependencies, error tracking and ApiKeyInterceptor all receive this instance as the
     * WaterfallRequestFactory.
     */
    private val waterfallRequestFactory: WaterfallRequestFactory by lazy { createConsentProvider() }

    /**
     * Holds a ProviderFactory over statsService; it is passed as the request builder to waterfall
     * requests and to the three waterfall-driven loaders.
     */
    private val requestBuilder: WaterfallRequestBuilder by lazy { createProviderFactory() }

    internal val bufferService: BufferService by lazy { createBufferService() }

    private val adProviderRepository: AdRepositoryServiceFactory by lazy { createAdProviderRepository() }

    private val adRepositoryCache: AdRepositoryCache by lazy { createAdRepositoryCache() }

    private val adProviderService: AdProviderFactory by lazy { createAdProviderService() }

    /**
     * SessionManager over helperUtils; statsService, trackingService and both caching waterfall
     * APIs depend on this instance.
     */
    internal val sessionManager: SessionManager by lazy { createInitializationState() }

    internal val initializationService: InitializationService by lazy { createStorageProviderService() }

    /**
     * Eager and shared: the debugging suite repository, testing tools service and network status
     * service all use this one in-memory store.
     */
    private val networkRepository: InMemoryNetworkRepository = InMemoryNetworkRepository()

    internal val shakeDetector: OneShakeDetector by lazy { createShakeDetector() }

    internal val preferenceProvider: PreferenceProvider by lazy { createPreferenceProvider() }

    internal val debuggingSuiteRepository: DebuggingSuiteRepository by lazy { createDebuggingSuiteRepository() }

    internal val eventViewerRepository: InMemoryEventViewerRepository by lazy { createEventViewerRepository() }

    internal val testingToolsService: TestingToolsService by lazy { createTestingToolsService() }

    internal val selectedNetworkAction: GetSelectedNetwork by lazy { getSelectedNetwork() }

    internal val networkStatusService: NetworkStatusService by lazy { createNetworkStatusService() }

    private val trackingService: TrackingService by lazy { createTrackingService() }

    /**
     * ProviderDetails over consentRepository, held as ConsentStorage and used only to build
     * waterfallRequestFactory.
     */
    private val providerDetails: ConsentStorage by lazy { createProviderDetails() }

    internal val loggersFactory: LoggersFactory by lazy { createLoggersFactory() }

    internal val cacheNetworkStatusMapper: NetworkStatusMapperService by lazy { createCacheNetworkStatusMapper() }

    /**
     * Must run before any member that needs the Application, appKey or okHttpClient. Calling it
     * again replaces okHttpClient and the stored values, but lazies already built keep the objects
     * they captured from the earlier call.
     */
    fun initialize(
        application: Application,
        appKey: String,
        initSettings: InitSettings,
    ) {
        applicationInstance = application
        this.appKey = appKey
        clientVersion = initSettings.clientVersion
        // HeadersInterceptor is registered before the client is built; each initialize call
        // invokes AppInterceptors.add again.
        AppInterceptors.add(HeadersInterceptor())
        // AppInterceptors is the client's only application interceptor. Cookies go to a java.net
        // CookieManager set to accept every cookie.
        okHttpClient = OkHttpClient.Builder()
            .addInterceptor(AppInterceptors)
            .cookieJar(JavaNetCookieJar(CookieManager().apply { setCookiePolicy(CookiePolicy.ACCEPT_ALL) }))
            .build()
    }

    /**
     * True once initialize has assigned appKey; clientVersion, activityProvider and the lazies are
     * not checked.
     */
    fun isInitialized(): Boolean {
        return this::appKey.isInitialized
    }

    private fun createConsentService() = ConsentService(consentAdapter, consentRepository)

    /**
     * Combines the cache DataStore for this Application with the shared repositoriesFactory; only
     * the config-based WaterfallApiAdapter uses it.
     */
    private fun createCacheDataStore() =
        CacheDataStore(DataStores.getCacheDataStore(application), repositoriesFactory)

    private fun createHelperUtils() = Dispatchers2()

    /**
     * Default waterfall path: the raw waterfallApi wrapped by CachingWaterfallApi, which receives
     * cacheApi in two argument positions plus the session manager.
     */
    private fun createWaterfallRepository() =
        WaterfallRepository(CachingWaterfallApi(waterfallApi, cacheApi, cacheApi, sessionManager))

    private fun createCrashTracker() =
        CrashTracker(CrashReportAction(errorTrackingService, crashInfrastructure), errorTrackingCommon)

    // Only available when an SDK config has been stored.
    private fun createNullableWaterfallRepository(): WaterfallService? {
        // The adapter below needs a non-null SdkConfig, so the elvis return keeps it from being
        // built without one.
        val sdkConfig = sdkConfigProvider ?: return null
        // This differs from createWaterfallRepository only here. The adapter wraps waterfallApi
        // together with cacheDataStore, helperUtils and the stored config before the same
        // CachingWaterfallApi layer is applied.
        val api = WaterfallApiAdapter(waterfallApi, cacheDataStore, helperUtils, sdkConfig)
        return WaterfallRepository(CachingWaterfallApi(api, cacheApi, cacheApi, sessionManager))
    }

    private fun createDebuggingSuiteRepository() =
        DebuggingSuiteRepositoryDefault(networkRepository)

    private fun createStorageProvider() = StorageProvider(
        DataStores.getXMediatorDataStore(application),
    )

    private fun createPreferenceProvider() = PreferenceProvider(application)

    private fun createProviderDetails() = ProviderDetails(consentRepository)

    /**
     * One InstanceCache is shared by waterfall requests, the three loaders and every tracking
     * action, and instanceCacheService wraps the same instance.
     */
    private fun createInstanceCache() = InstanceCache()

    private fun createErrorTrackingCommon() = ErrorTrackingCommon(errorTrackingRepository)

    /**
     * Uses the coroutine context of a fresh Dispatchers2, so this scope does not share the
     * helperUtils instance.
     */
    private fun createCoroutineScope() = CoroutineScope(Dispatchers2().coroutineContext)

    private fun createErrorTrackingCommonService() = ErrorTrackingCommonService(waterfallRequestFactory)

    private fun createErrorTrackingService() = ErrorTrackingService(coreState)

    /**
     * Comes from retrofitWithInterceptors, so building this API is one of the triggers that
     * registers the extra interceptors.
     */
    private fun createErrorTrackingApi() =
        retrofitWithInterceptors.create(ErrorTrackingApi::class.java)

    private fun createCrashInfrastructure() = CrashInfrastructure(application, coreState)

    private fun createEventViewerRepository() = InMemoryEventViewerRepository()

    private fun createShakeDetector() = OneShakeDetector(application)

    /**
     * Combines the debugging suite repository, the persisted selected network and live network
     * status. First access therefore also builds networkStatusService and the reflection mapper
     * behind it.
     */
    private fun getSelectedNetwork() = GetSelectedNetwork(
        debuggingSuiteRepository,
        selectedNetworkRepository,
        networkStatusService,
    )

    /**
     * Chooses between the two clock lazies on each call. Example: with isLatencyFixDisabled true
     * it returns the SystemClock in coreState; otherwise it returns the SystemTimeProvider in
     * userState. Objects built earlier keep whichever clock was chosen when they were created.
     */
    fun createTimeProvider(): Clock =
        if (XMediatorToggles.isLatencyFixDisabled) {
            coreState
        } else {
            userState
        }

    // With the circuit breaker enabled and active, the repository built from the stored SDK config is used.
    fun createWaterfallService(): WaterfallService {
        // The choice is re-made on each call, while each repository lazy is built only once. The
        // first branch needs an SDK config to have been stored when sdkConfigProvider was first
        // read, because nullableWaterfallRepository is null otherwise.
        val loadService =
            if (XMediatorToggles.isCircuitBreakerEnabled && dataStoreRepository.isEnabled) {
                nullableWaterfallRepository!!
            } else {
                waterfallRepository
            }

        return loadService
    }

    /**
     * Gets the SystemClock directly rather than createTimeProvider. One instance is shared by all
     * waterfall requests, loaders and tracking dependencies.
     */
    private fun createTrackingService() = TrackingService(
        coreState,
        DataStores.getXMediatorDataStore(application),
        sessionManager,
        helperUtils,
    )

    /**
     * Returns the host switching interceptor when host switching is enabled,
     * or a [PassThroughInterceptor] otherwise.
     */
    private fun createHostSwitchInterceptor(): Interceptor {
        // With the toggle on, the coordinator resolves hosts through the stored repository and
        // checks them with a pinger on the plain Retrofit.
        if (XMediatorToggles.hostSwitchingEnabled) {
            val coordinator = HostSwitchCoordinator(
                urlResolver = HostSwitchUrlResolver(hostSwitchRepository),
                pinger = HostSwitchPinger(hostSwitchPingApi),
                dispatchers = helperUtils,
            )
            return HostSwitchInterceptor(coordinator)
        }
        // With the toggle off, PassThroughInterceptor still takes the first position that
        // createRetrofitWithInterceptors adds.
        return PassThroughInterceptor()
    }

    private fun createHostSwitchRepository() =
        HostSwitchRepository(DataStores.getXMediatorDataStore(application))

    private fun createImageDownloader(): OkHttpImageDownloader = OkHttpImageDownloader(
        OkHttpClient(),
        InMemoryImagesRepository,
    )

    private fun createInitializationApi() =
        retrofitWithInterceptors.create(InitializationApi::class.java)

    /**
     * Pairs the remote initialization API with an Application-backed local data source and the
     * shared repositoriesFactory.
     */
    private fun createInitializationRepository() =
        InitializationRepository(
            initializationApi,
            InitializationLocalDataSource(application),
            repositoriesFactory,
        )

    private fun createStorageProviderService() = InitializationService()

    private fun createWaterfallEvents() = WaterfallDependencies(0)

    /**
     * BufferService receives the shared waterfallEvents instance; the ad repository loader, manual
     * provider factory and ad repository service receive that same instance.
     */
    private fun createBufferService() =
        BufferService(helperUtils, waterfallEvents, application)

    private fun createSelectedNetworkRepository() =
        DataStoreSelectedNetworkRepository(
            DataStores.getXMediatorDataStore(application),
        )

    /**
     * Wraps the manualMediationProvider lazy, so the first build also builds that loader with the
     * waterfall service and clock current at that moment.
     */
    private fun createManualAdProvider() =
        ManualAdProviderFactory(
            application,
            manualMediationProvider,
            waterfallEvents,
            helperUtils,
        )

    private fun createLoggersFactory() = LoggersFactory()

    /**
     * Takes the same twelve arguments, in the same order, as createAdRepositoryManager and
     * createWaterfallInstance. createWaterfallService and createTimeProvider are evaluated once
     * here, so the loader keeps that service and clock even if toggles change later.
     */
    private fun createManualMediationProvider() =
        ManualAdLoader(
            createWaterfallService(),
            helperUtils,
            createTimeProvider(),
            statsService,
            coreConfiguration,
            waterfallRequestFactory,
            userPropertiesRepository,
            requestBuilder,
            consentRepository,
            trackingService,
            eventOrRepository,
            instanceCache,
        )

    /**
     * The tracking store gets its own Gson instance; the repository built here is shared by every
     * WaterfallLoadAction.
     */
    private fun createTrackingRepository() =
        TrackingRepository(
            TrackingDataStore(
                DataStores.getXMediatorDataStore(application),
                Gson(),
            ),
        )

    /**
     * Links to the waterfallInstance lazy, so first access also builds that instance with the
     * waterfall service and clock current at that moment.
     */
    private fun createAdRepositoryService() =
        AdRepositoryService(
            application,
            eventOrRepository,
            waterfallInstance,
            waterfallEvents,
        )

    private fun createNativeCrashInfrastructure() =
        NativeCrashInfrastructure(
            application,
            DataStores.getXMediatorDataStore(application),
            errorTrackingService,
        )

    /**
     * Combines the repository-backed and manual provider factories; createFullscreenAd asks it for
     * a provider per ad.
     */
    private fun createAdProviderService() =
        AdProviderFactory(adProviderRepository, manualAdProvider)

    /**
     * One Dispatchers2, separate from helperUtils, is shared by the reflection-based mapper and
     * both named providers. The providers are passed to CacheNetworkStatusMapperService as a list
     * in the order written here.
     */
    private fun createCacheNetworkStatusMapper(): CacheNetworkStatusMapperService {
        val dispatchers = Dispatchers2()
        val reflectedService = ReflectionNetworkStatusMapperService(reflectionHelper, dispatchers)
        val cacheServices = listOf<NetworkStatusProvider>(
            MetaViaAdMobNetworkStatusProvider(dispatchers),
            HeliumAdaptersNetworkStatusProvider(dispatchers),
        )
        return CacheNetworkStatusMapperService(reflectedService, cacheServices, dispatchers)
    }

    /**
     * Ties the loader to adRepositoryManager, so building it also builds that manager and the
     * whole request chain it needs.
     */
    private fun createAdRepositoryLoader() =
        AdRepositoryLoader(
            application,
            adRepositoryManager,
            waterfallEvents,
            helperUtils,
        )

    /**
     * Uses the cached mapper but a new Dispatchers2 of its own.
     */
    private fun createNetworkStatusService() = NetworkStatusService(
        networkRepository,
        cacheNetworkStatusMapper,
        Dispatchers2(),
    )

    private fun createAdRepositoryManager() =
        AdRepositoryManager(
            createWaterfallService(),
            helperUtils,
            createTimeProvider(),
            statsService,
            coreConfiguration,
            waterfallRequestFactory,
            userPropertiesRepository,
            requestBuilder,
            consentRepository,
            trackingService,
            eventOrRepository,
            instanceCache,
        )

    private fun createInstanceCacheService() = InstanceCacheService(instanceCache)

    /**
     * adRepositoryLoader is passed in, so first access here builds the loader, the manager and
     * everything they depend on.
     */
    private fun createAdProviderRepository() =
        AdRepositoryServiceFactory(helperUtils, eventOrRepository, adRepositoryLoader)

    /**
     * Uses the plain retrofit, so the ping API can be built while retrofitWithInterceptors is
     * still building the host switch interceptor. Taking it from that lazy would re-enter it
     * during its own initialization.
     */
    private fun createHostSwitchPingApi() =
        retrofit.create(HostSwitchPingApi::class.java)

    /**
     * Backs the repository lookup in createFullscreenAd; reading it builds adRepositoryService and
     * therefore waterfallInstance.
     */
    private fun createAdRepositoryCache() =
        AdRepositoryCache(helperUtils, eventOrRepository, adRepositoryService)

    private fun createRepositoriesFactory() = RepositoriesFactory()

    /**
     * ANR reporting reuses the error tracking service and crash infrastructure that CrashTracker
     * also uses, each wrapped in its own action object.
     */
    private fun createAnrService() =
        AnrService(
            application,
            errorTrackingCommon,
            AnrAction(errorTrackingService, crashInfrastructure),
        )

    /**
     * Supplies both isEnabled for the circuit breaker choice and the stored config that
     * getSdkConfig reads.
     */
    private fun createDataStoreRepository() =
        DataStoreRepository(DataStores.getXMediatorDataStore(application))

    /**
     * params is evaluated only once, here. appKey must already be set; otherwise this throws
     * UninitializedPropertyAccessException and the lazy is tried again on next access.
     */
    private fun createCoreConfiguration() =
        AppDetails(
            appKey = appKey,
            packageName = packageName,
            appVersion = appVersion,
            clientVersion = clientVersion,
            params = reflectionHelper.params(),
        )

    /**
     * The instance built here is the one adRepositoryService receives, so repository-served ads
     * share the service and clock it captured.
     */
    private fun createWaterfallInstance() =
        WaterfallInstance(
            createWaterfallService(),
            helperUtils,
            createTimeProvider(),
            statsService,
            coreConfiguration,
            waterfallRequestFactory,
            userPropertiesRepository,
            requestBuilder,
            consentRepository,
            trackingService,
            eventOrRepository,
            instanceCache,
        )

    private fun createProviderFactory() = ProviderFactory(statsService)

    /**
     * Same base host and converter as createRetrofitWithInterceptors, but nothing is added to
     * AppInterceptors. HostSupplier.getHost() is read at build time, so the base URL is fixed once
     * the lazy has run.
     */
    private fun createRetrofit(): Retrofit {
        return Retrofit.Builder()
            .baseUrl(HostSupplier.getHost())
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
    }

    /**
     * Any exception from the package lookup, such as a missing package, yields an empty string
     * instead of failing AppDetails; a null versionName gives the same result through orEmpty.
     */
    private fun getAppVersionName(): String {
        return try {
            val pm: PackageManager = application.packageManager
            val pi = pm.getPackageInfo(packageName, 0)
            pi.versionName.orEmpty()
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * The registration order is host switch, then logging, then retry, then API key. Building
     * ApiKeyInterceptor reads appKey and forces batchProvider, userPropertiesRepository and
     * waterfallRequestFactory, so all of them must be buildable at this point.
     */
    private fun createRetrofitWithInterceptors(): Retrofit {
        AppInterceptors.add(hostSwitchInterceptor)
        AppInterceptors.add(LoggingInterceptor())
        AppInterceptors.add(RetryInterceptor(0))
        AppInterceptors.add(
            ApiKeyInterceptor(
                appKey,
                batchProvider,
                userPropertiesRepository,
                waterfallRequestFactory,
            ),
        )
        return Retrofit.Builder()
            .baseUrl(HostSupplier.getHost())
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
    }

    private fun createApi() = retrofitWithInterceptors.create(BatchEventsApi::class.java)

    private fun createErrorTrackingRepository() = ErrorTrackingRepository()

    /**
     * batchConfiguration is read once, when the shared batcher is first built, so later
     * reassignments of that setting do not reach it. Sending goes through NotifierRepository over
     * batchEventsApi, whose creation builds retrofitWithInterceptors.
     */
    private fun createBatchTracking(): BatchEventHandler {
        return EventBatcher(
            SdkSettingsRepository.trackingState.batchConfiguration,
            NotifierRepository(batchEventsApi),
            BatchRequestFactory(coreConfiguration),
            UuidGenerator(),
            helperUtils,
        )
    }

    private fun createErrorTrackingInit() = ErrorTrackingInit(errorTrackingService, crashInfrastructure)

    private fun getPackageName2(): String = application.packageName

    private fun createInitializationState() = SessionManager(helperUtils)

    private fun createCacheApi() = CacheApi(0)

    private fun createCoreState(): SystemClock {
        return SystemClock()
    }

    /**
     * The interactor captures the clock from createTimeProvider at its first build. One
     * MediationBridge is shared by every WaterfallLoadAction and PrebidAction.
     */
    private fun createMediationBridge() =
        MediationBridge(
            CachingMediationProvider(),
            MediationInteractor(
                helperUtils,
                statsService,
                consentRepository,
                createTimeProvider(),
                batchProvider,
                userPropertiesRepository,
            ),
        )

    private fun createStatsService() = StatsService(sessionManager)

    private fun createProviderDetailsConsent() = Unit

    /**
     * Batch provider over the XMediator DataStore; ApiKeyInterceptor, ConsentProvider and
     * MediationInteractor all receive this instance.
     */
    private fun createBatchProvider() =
        DataStoreBatchProvider(
            DataStores.getXMediatorDataStore(application),
        )

    /**
     * The cast accepts null, so a missing config becomes null here.
     */
    private fun getSdkConfig(): SdkConfig? = dataStoreRepository.getConfig() as SdkConfig?

    private fun createTestingToolsService() =
        TestingToolsService(networkRepository, DefaultTestingToolsRepository())

    private fun createCmpService() = CmpService(consentState)

    private fun createUserState(): SystemTimeProvider {
        return SystemTimeProvider()
    }

    private fun createConsentRepository() = ConsentRepository(consentState, consentAdapter)

    private fun createUserPropertiesService() = UserPropertiesService()

    private fun createConsentState() = DefaultConsentState(0)

    private fun createUserPropertiesRepository() = UserPropertiesRepository(userPropertiesService)

    private fun createConsentAdapter() = ConsentAdapter(application)

    private fun createWaterfallApi() = retrofitWithInterceptors.create(WaterfallApi::class.java)

    private fun createEventOrRepository() = EventOrRepository()

    private fun createConsentProvider() = ConsentProvider(batchProvider, providerDetails)

    /**
     * Builds one fullscreen ad from shared singletons plus per-ad objects. The Activity is held
     * weakly, and a null activity is allowed and simply gives an empty reference.
     */
    fun createFullscreenAd(
        type: AdType,
        activity: Activity?,
        placementId: String,
        isDebug: Boolean,
        isDebugAllowed: Boolean,
    ): FullscreenAd {
        val activityReference = WeakReference<Activity>(activity)

        // One random UUID, shortened, identifies this ad throughout: it is the logger tag, the
        // tracking venueId, the request id and the ad's own uuid.
        val uuid = UUID.randomUUID()
        val shortUuid = uuid.short()

        val logger = AdTypeLogger(type.longName, shortUuid)
        val action = createTrackingAction(placementId, type, shortUuid)
        // Fullscreen ads map to cache types with no banner size. The same mapping is computed
        // again for the provider, so the repository and the provider resolve the same cache type.
        val repository = adRepositoryCache.getRepository(AdCacheMapper.toCacheType(type, null))

        val adProvider = adProviderService.createAdProvider(
            AdCacheMapper.toCacheType(type, null),
            placementId,
        )

        // The same TrackingAction is both the show timer's target and adEvent. The same repository
        // and provider go to the request and to the ad itself.
        return FullscreenAd(
            uuid = shortUuid,
            placementId = placementId,
            adType = type,
            helperUtils = helperUtils,
            logger = logger,
            showTimeMeasurement =
                TrackingTimer(
                    action,
                    createTimeProvider(),
                ),
            adRequest =
                FullscreenAdRequest(
                    placementId,
                    shortUuid,
                    type,
                    activityReference,
                    isDebug,
                    isDebugAllowed,
                    bufferService,
                    repository,
                    adProvider,
                ),
            adEvent = action,
            adRepository = repository,
            adTimeoutTracker = AdTimeoutTracker(),
            adProvider = adProvider,
        )
    }

    /**
     * Picks bidder factories by ad type. INTERSTITIAL gets the interstitial pair and every other
     * type gets the video pair; for example, both REWARDED and BANNER yield
     * VideoClientBidderFactory and VideoServerBidderFactory. Both choices test the same condition,
     * so the pair never mixes families, and the application parameter shadows the container's own
     * property.
     */
    fun getPrebidAction(
        placementId: String,
        adType: AdType,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
        uuid: String,
    ): PrebidAction {
        val bidderAdapterFactory: ClientBidderFactory =
            if (adType == AdType.INTERSTITIAL) {
                InterstitialClientBidderFactory()
            } else {
                VideoClientBidderFactory()
            }
        val serverBidderAdapterFactory: ServerBidderResolver =
            if (adType == AdType.INTERSTITIAL) {
                InterstitialServerBidderFactory()
            } else {
                VideoServerBidderFactory()
            }
        return createPrebidActionWithFactories(
            placementId,
            bidderAdapterFactory,
            serverBidderAdapterFactory,
            application,
            activityWeakReference,
            uuid,
        )
    }

    /**
     * Every call builds a new WaterfallRequest, EventReporter, cache report, timed action and
     * stats tracker, while services, repositories and instanceCache are the shared singletons.
     * bannerSize defaults to null and flows into both the cache report and the timed action.
     */
    fun createWaterfallAction(
        placementId: String,
        adType: AdType,
        uuid: String,
        isDebug: Boolean,
        isDebugAllowed: Boolean,
        activityWeakReference: WeakReference<Activity>,
        bannerSize: Banner.Size? = null,
        loadResultNotifier: WaterfallTracker,
        waterfallLoadedFactory: LoadAction = DefaultLoadAction(),
    ): WaterfallAction {
        val waterfallRequest =
            WaterfallRequest(
                placementId = placementId,
                adType = adType,
                isDebug = isDebug,
                isDebugAllowed = isDebugAllowed,
                coreConfiguration = coreConfiguration,
                requestFactory = waterfallRequestFactory,
                userPropertiesRepository = userPropertiesRepository,
                requestBuilder = requestBuilder,
                bannerSize = bannerSize,
                consentRepository = consentRepository,
                trackingService = trackingService,
                eventReporter = EventReporter(eventOrRepository),
                cacheReport = createConfiguredCacheReport(adType, bannerSize),
                instanceCacheStore = instanceCache,
            )

        // createWaterfallService and createTimeProvider are evaluated per call, so each action
        // uses the toggle values current when it is created, unlike the loaders built once through
        // lazies.
        return WaterfallAction(
            placementId,
            waterfallRequest,
            createWaterfallService(),
            helperUtils,
            createTimeProvider(),
            statsService,
            uuid,
            loadResultNotifier,
            adType,
            DIComponent.notifiedEcpmService,
            createTimedAction(
                createTimeProvider(),
                uuid,
                activityWeakReference,
                adType,
                bannerSize,
            ),
            waterfallLoadedFactory,
            WaterfallStatsTracker(statsService),
        )
    }

    /**
     * Wraps a WaterfallLoadAction in a TimedAction that shares cacheStore and measures with the
     * clock the caller passes in; adType and bannerSize go to both layers.
     */
    fun createTimedAction(
        timeMeasurementTimeProvider: Clock,
        uuid: String,
        activityWeakReference: WeakReference<Activity>,
        adType: AdType,
        bannerSize: Banner.Size?,
    ): TimedAction {
        val action = WaterfallLoadAction(
            uuid,
            application,
            activityWeakReference,
            adType,
            bannerSize,
            helperUtils,
            mediationBridge,
            trackingRepository,
        )
        return TimedAction(
            action,
            cacheStore,
            timeMeasurementTimeProvider,
            uuid,
            adType,
            bannerSize,
        )
    }

    /**
     * Builds the same load action as createTimedAction, but the ad type comes from the repository
     * cache type through AdCacheMapper.toAdType. CacheAction also receives an
     * AdRepositoryEnabledCheck for that cache type.
     */
    fun createCacheAction(
        timeMeasurementTimeProvider: Clock,
        uuid: String,
        activityWeakReference: WeakReference<Activity>,
        repositoryAdType: AdCacheType,
        bannerSize: Banner.Size?,
    ): CacheAction {
        val action = WaterfallLoadAction(
            uuid,
            application,
            activityWeakReference,
            AdCacheMapper.toAdType(repositoryAdType),
            bannerSize,
            helperUtils,
            mediationBridge,
            trackingRepository,
        )
        return CacheAction(
            action,
            cacheStore,
            timeMeasurementTimeProvider,
            AdRepositoryEnabledCheck(repositoryAdType),
            uuid,
            AdCacheMapper.toAdType(repositoryAdType),
            bannerSize,
        )
    }

    /**
     * activityProvider must be assigned before this runs. The clock comes from createTimeProvider
     * at call time, while mediationBridge and consentRepository are the shared singletons.
     */
    fun createPrebidActionWithFactories(
        placementId: String,
        bidderAdapterFactory: ClientBidderFactory,
        serverBidderAdapterFactory: ServerBidderResolver,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
        uuid: String,
    ): PrebidAction {
        return PrebidAction(
            placementId,
            bidderAdapterFactory,
            serverBidderAdapterFactory,
            mediationBridge,
            consentRepository,
            createTimeProvider(),
            application,
            activityWeakReference,
            uuid,
            activityProvider,
        )
    }

    /**
     * venueId is the caller's per-ad id; createFullscreenAd passes its short UUID here.
     */
    fun createTrackingAction(
        placementId: String,
        adType: AdType,
        venueId: String,
    ): TrackingAction {
        val trackingDependencies =
            TrackingDependencies(
                adType = adType,
                coreConfiguration = coreConfiguration,
                userPropertiesRepository = userPropertiesRepository,
                requestFactory = waterfallRequestFactory,
                consentRepository = consentRepository,
                statsService = statsService,
                trackingService = trackingService,
                eventReporter = EventReporter(eventOrRepository),
            )

        // A filter is configured only when trackingState has eventFilters and the list for this ad
        // type is non-null. Example: with a banner list set and rewarded null, BANNER gets a
        // ListEventFilter while REWARDED falls back to AllowAllEventFilter. The when has no else,
        // so as a value it has to cover every AdType.
        val configuredFilter = SdkSettingsRepository.trackingState.eventFilters?.let { config ->
            when (adType) {
                AdType.BANNER -> config.banner?.let { ListEventFilter(it) }
                AdType.INTERSTITIAL -> config.interstitial?.let { ListEventFilter(it) }
                AdType.REWARDED -> config.rewarded?.let { ListEventFilter(it) }
            }
        }

        // SaveViewerEvent always stamps events with the SystemClock in coreState, not with
        // createTimeProvider. The batch handler and instanceCache are shared by every tracking
        // action.
        return TrackingAction(
            dependencies = trackingDependencies,
            filter = configuredFilter ?: AllowAllEventFilter(),
            batchEventHandler = batchTracking,
            eventPayloadFactory =
                EventPayloadFactory(
                    placementId,
                    adType,
                    SdkSettingsRepository,
                ),
            saveViewerEvent =
                SaveViewerEvent(
                    timeProvider = coreState,
                    eventViewerRepository = eventViewerRepository,
                    testDeviceSettingsRepository = storageProvider,
                    debuggingSuiteRepository = debuggingSuiteRepository,
                ),
            venueId = venueId,
            instanceCacheStore = instanceCache,
            helperUtils = helperUtils,
        )
    }

    /**
     * shownFrom and stats always start null. With sendCacheReport off, the report carries no data
     * at all. With it on, cacheEntity comes from the SDK cache settings (null if none are set) and
     * cacheConfig from cacheStore.
     */
    private fun createConfiguredCacheReport(
        adType: AdType,
        bannerSize: Banner.Size?,
    ): CacheReport {
        return if (XMediatorToggles.sendCacheReport) {
            val cacheConfig = SdkSettingsRepository.cache
            val cacheEntity = cacheConfig?.entity
            // cacheStore.create runs for each report, so each waterfall request gets a
            // configuration for its own ad type and banner size.
            val cacheConfiguration = cacheStore.create(adType = adType, bannerSize = bannerSize)

            CacheReport(
                shownFrom = null,
                cacheEntity = cacheEntity,
                stats = null,
                cacheConfig = cacheConfiguration,
            )
        } else {
            CacheReport(
                shownFrom = null,
                cacheEntity = null,
                stats = null,
                cacheConfig = null,
            )
        }
    }
}
