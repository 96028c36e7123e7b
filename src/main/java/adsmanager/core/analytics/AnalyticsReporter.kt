/*
 * Turns SDK lifecycle callbacks (initialization, config fetches, caching, ad views, banners,
 * custom impressions and consent) into named analytics events and sends them through the platform
 * wrapper. Each public method builds an event object from AnalyticsEvents and hands its name and
 * parameters to sendAnalyticsEvent. That method counts the event in telemetry, may log a crash
 * breadcrumb, applies the config's blacklist and suffix rules, stamps shared session fields,
 * merges game-supplied params and strips excluded keys before dispatch. State set by earlier calls
 * (the config, mediation adapter, metadata, initialization timestamps and custom params) shapes
 * every later event, so events sent before those calls carry fewer fields. Reportable impressions
 * also send revenue to Singular and a Firebase ad_impression event, and view start, close and fail
 * calls drive a view-interrupt tracker that spots impressions whose close never arrived.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.CustomAdImpression
import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.LogLevel
import adsmanager.core.api.OfflineBypassStatus
import adsmanager.core.api.PlatformWrapperBuilder
import adsmanager.core.configuration.ConfigFetchTrigger
import adsmanager.core.configuration.ConfigSource
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.NeftaOptimizationType
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.CacheRequest
import adsmanager.core.internal.EcpmMultiplierCalculator
import adsmanager.core.internal.IEcpmMultiplierCalculator
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.InMemoryInterruptedViewStore
import adsmanager.core.internal.MemoryMonitor
import adsmanager.core.internal.NoOpViewInterruptTracker
import adsmanager.core.internal.PersistentViewInterruptTracker
import adsmanager.core.internal.ViewInterruptClassifier
import adsmanager.core.internal.ViewInterruptTracker
import adsmanager.core.internal.utils.ConsentManager
import adsmanager.core.mediation.CreativeBlock
import adsmanager.core.mediation.CreativeBlockStage
import adsmanager.core.mediation.IWildMediationAdapter
import adsmanager.core.mediation.ImpressionSessionTracker
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.aps.ApsBidOutcome
import adsmanager.core.telemetry.AdsTelemetry
import adsmanager.core.telemetry.NoOpAdsTelemetry
import adsmanager.core.telemetry.TelemetryErrorCode
import adsmanager.core.utils.WebViewInfo
import adsmanager.core.utils.WildLogger

import android.os.Bundle

import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import com.singular.sdk.Singular
import com.singular.sdk.SingularAdData

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The primary constructor takes the persistent view-interrupt tracker explicitly; it is held
 * unused until resolveViewInterrupt installs it for a config with the feature on.
 */
internal class AnalyticsReporter(
    private val platformWrapper: IPlatformWrapper,
    private val memoryMonitor: IMemoryMonitor,
    private val persistentViewInterruptTracker: ViewInterruptTracker,
    private val deviceFormFactor: String = "unknown",
    private val ecpmMultiplierCalculator: IEcpmMultiplierCalculator = EcpmMultiplierCalculator(),
) : IAnalyticsReporter {

    /**
     * Supplies a PersistentViewInterruptTracker over an InMemoryInterruptedViewStore, so callers
     * that inject no tracker still have one ready for when the config enables view-interrupt
     * tracking.
     */
    constructor(
        platformWrapper: IPlatformWrapper,
        memoryMonitor: IMemoryMonitor,
        deviceFormFactor: String = "unknown",
        ecpmMultiplierCalculator: IEcpmMultiplierCalculator = EcpmMultiplierCalculator(),
    ) : this(
        platformWrapper,
        memoryMonitor,
        PersistentViewInterruptTracker(InMemoryInterruptedViewStore()),
        deviceFormFactor,
        ecpmMultiplierCalculator,
    )

    /**
     * Null until onConfigurationChanged. While null, no blacklist or suffix rule applies,
     * breadcrumbs use FirebaseBreadcrumbs.DEFAULT_EVENTS, and Firebase and Singular revenue
     * tracking stay on.
     */
    private var adsConfig: WildAdsConfig? = null
    /**
     * Set to true on both branches of resolveViewInterrupt. Once true, a later enabled config
     * neither reinstalls the tracker nor drains again, so reportPendingViewInterrupt runs at most
     * once per reporter.
     */
    @Volatile private var viewInterruptResolved = false

    /**
     * Supplies the sdkVersion and mediation stamps in enrichParams; both keys are absent from
     * events until setMediationAdapter runs.
     */
    private var activeMediationAdapter: IWildMediationAdapter? = null
    private var metadata: IWildAdsMetadata? = null
    /**
     * Epoch milliseconds set by initializationStart and initializationSuccess; enrichParams turns
     * each into an elapsed time on every later event.
     */
    private var initializationStartTimestamp: Long? = null
    private var initializationSuccessTimestamp: Long? = null
    /** Source of the config fetched at init; reported with initialization success. */
    private var initConfigSource: String = ConfigSource.REMOTE.value

    // Identifies this SDK run; stamped on every event as runtime_id.
    val runtimeId: UUID = UUID.randomUUID()

    /**
     * Receives breadcrumbs from logFirebaseBreadcrumb and session keys from setCrashReportKeys; it
     * is a var so it can be replaced.
     */
    internal var crashReportContext: CrashReportContext = FirebaseCrashReportContext.INSTANCE

    /**
     * Until it is replaced, countEvent and reportError calls go to NoOpAdsTelemetry and are
     * dropped.
     */
    internal var telemetry: AdsTelemetry = NoOpAdsTelemetry.INSTANCE

    // Stays a no-op until the configuration enables view-interrupt tracking.
    @Volatile private var viewInterruptTracker: ViewInterruptTracker = NoOpViewInterruptTracker.INSTANCE

    /**
     * Read-only one-entry map added to the opportunity, start and display events. It sits on the
     * right of `+`, so its device_type overrides a same-named key from the event.
     */
    private val deviceParams: Map<String, String> =
        java.util.Collections.singletonMap("device_type", deviceFormFactor)

    /**
     * Setters swap in a new map or set instead of mutating one, so a send in progress reads one
     * consistent snapshot through the volatile field.
     */
    @Volatile private var customEventParams: Map<String, String> = emptyMap()
    @Volatile private var excludedEventParams: Set<String> = emptySet()
    // Custom keys already warned about, so each collision is logged once.
    private val warnedCustomParamCollisions = ConcurrentHashMap.newKeySet<String>()
    /**
     * Captured by initializationStart and repeated in initializationSuccess and
     * initializationFail; it stays true if those run without a prior start.
     */
    private var startMediation: Boolean = true

    /**
     * Obtained on the first Firebase impression. That first access happens inside
     * trackFirebaseImpression's try block, so a failure there is reported to telemetry instead of
     * escaping.
     */
    private val firebaseAnalytics: FirebaseAnalytics by lazy { Firebase.analytics }

    /**
     * Held as a supplier, not a map: mediationInitializationSuccess invokes it each time, so the
     * values are read at that moment.
     */
    @Volatile private var appHarbrParams: () -> Map<String, String> = { emptyMap() }

    // Nefta session keys stamped on every event once Nefta initialization starts.
    @Volatile private var neftaSessionParams: Map<String, String> = emptyMap()

    private companion object {
        // Sent as ad_platform for custom impressions, where mediated impressions send the
        // mediation id.
        const val CUSTOM_AD_PLATFORM = "custom"

        // Keys left out of custom impression events.
        val MEDIATION_KEYS: Set<String> = setOf("mediation", "sdkVersion")
    }

    // region View Params Helpers

    /**
     * Adds the global stamps, mediation info, timestamp deltas, user metadata, Nefta session
     * keys and memory metrics to the given params.
     */
    private fun enrichParams(params: Map<String, String>): MutableMap<String, String> {
        // Works on a copy of the caller's params; the stamps below overwrite any same-named keys
        // the event itself carried.
        val enriched = params.toMutableMap()
        enriched["runtime_id"] = runtimeId.toString()
        enriched["first_install_id"] = platformWrapper.firstInstallId
        enriched["wild_ads_sdk_version"] = "1.22.0"
        activeMediationAdapter?.let {
            enriched["sdkVersion"] = it.version
            enriched["mediation"] = it.id.toString()
        }
        // Example: a start at 1000 ms and a send at 1500 ms give "500". The key is absent until
        // initializationStart has run.
        initializationStartTimestamp?.let {
            enriched["milliseconds_since_initialization_start"] =
                (System.currentTimeMillis() - it).toString()
        }
        initializationSuccessTimestamp?.let {
            enriched["milliseconds_since_initialization_success"] =
                (System.currentTimeMillis() - it).toString()
        }
        // Read into a local so the field is not read twice. Each entry gets a prefix, so a
        // metadata key "tier" is sent as "user_metadata_tier".
        val currentMetadata = metadata
        if (currentMetadata != null) {
            for ((key, value) in currentMetadata.toDictionary()) {
                enriched["user_metadata_$key"] = value
            }
        }
        enriched.putAll(neftaSessionParams)
        // Memory is sampled on every send, so each event carries the figures at its own send time;
        // the rounded total comes from MemoryMonitor.roundUpToSoldRamSizeMB.
        val (freeMemoryMB, usedMemoryMB, totalMemoryMB) = memoryMonitor.getDeviceMemoryMB()
        enriched["free_memory_mb"] = freeMemoryMB.toString()
        enriched["used_memory_mb"] = usedMemoryMB.toString()
        enriched["total_memory_mb"] = totalMemoryMB.toString()
        enriched["total_rounded_memory_mb"] =
            MemoryMonitor.roundUpToSoldRamSizeMB(totalMemoryMB).toString()
        val appHeap = memoryMonitor.getAppHeapMemoryMB()
        enriched["java_heap_used_mb"] = appHeap.javaHeapUsed.toString()
        enriched["java_heap_max_mb"] = appHeap.javaHeapMax.toString()
        enriched["native_heap_allocated_mb"] = appHeap.nativeHeapAllocated.toString()
        return enriched
    }

    /**
     * Prefers the stats stored on the opportunity, so every event of one view reports the same
     * snapshot; otherwise it captures fresh stats for the given ad type now.
     */
    private fun sessionViewParams(opportunityParams: AdOpportunityParams, adType: AdType): Map<String, String> =
        (opportunityParams.sessionViewStats ?: SessionViewStats.capture(adType)).dictionary

    /**
     * Banner form of sessionViewParams. Only bannerViewStart passes stored stats; the other banner
     * events leave the default null and capture fresh stats at call time.
     */
    private fun bannerSessionViewParams(stats: SessionViewStats? = null): Map<String, String> =
        (stats ?: SessionViewStats.capture(AdType.BANNER)).dictionary

    // When the feature is off the tracker is switched to the no-op; otherwise the persistent
    // tracker is installed once and a pending interrupted view from an earlier run is reported.
    private fun resolveViewInterrupt(injected: WildAdsConfig) {
        // Before switching to the no-op, the current tracker is told the view ended, so a
        // persistent tracker that was active leaves no open breadcrumb behind.
        if (!injected.viewInterruptEnabled) {
            viewInterruptResolved = true
            viewInterruptTracker.onViewEnded()
            viewInterruptTracker = NoOpViewInterruptTracker.INSTANCE
            return
        }
        if (viewInterruptResolved) return
        viewInterruptResolved = true
        // Installed before draining, so reportPendingViewInterrupt reads from the persistent
        // tracker and not from the no-op.
        viewInterruptTracker = persistentViewInterruptTracker
        reportPendingViewInterrupt()
    }

    /** Opens the breadcrumb for a started view; one still open means a close callback was missed. */
    private fun openViewInterruptBreadcrumb(opportunityParams: AdOpportunityParams, wildAdInfo: WildAdInfo) {
        // Read once, so a concurrent swap of the volatile field cannot split this call between two
        // trackers.
        val tracker = viewInterruptTracker
        // onViewStart returns true when a breadcrumb from an earlier view was still open, and that
        // missed close is reported as an internal error.
        if (tracker.onViewStart(
                opportunityParams.getAdsViewParams(wildAdInfo).dictionary,
                runtimeId.toString(),
            )
        ) {
            internalError(
                "view-interrupt",
                "StaleViewBreadcrumbAtViewStart",
                "A new impression started while a previous one was still open \u2014 a close callback went missing.",
            )
        }
    }

    /** Reports an interrupted view left by an earlier run, if one is pending. */
    private fun reportPendingViewInterrupt() {
        // Ends here when nothing is pending. Draining removes the pending entry, so the same
        // interrupted view is not reported twice.
        val interrupted = viewInterruptTracker.drainPending() ?: return
        val verdict = ViewInterruptClassifier.classify(interrupted)
        // The last value is the time on screen before the app left the foreground: with
        // leftForegroundMs 8000 and viewStartMs 5000 it is 3000. It is null when the app never
        // left the foreground.
        val interruptVerdict = AnalyticsEvents.View.Interrupt(
            interrupted.viewParams,
            interrupted.runtimeId,
            verdict.cause,
            verdict.signal,
            interrupted.leftForegroundMs?.let { it - interrupted.viewStartMs },
        )
        // Sent through the normal path, so it is counted and stamped with the current runtime_id;
        // the interrupted view's own runtime id travels as an event field.
        sendAnalyticsEvent(interruptVerdict.getName(), interruptVerdict.getParameters())
    }

    private fun logFirebaseBreadcrumb(eventName: String, parameters: Map<String, String>) {
        // Breadcrumbs are off only when a telemetry config exists and disables them. With no
        // config, or a config without telemetry settings, they stay on and use the default event
        // list.
        val telemetryConfig = adsConfig?.telemetryConfig
        if (telemetryConfig != null && !telemetryConfig.firebaseBreadcrumbsEnabled) {
            return
        }
        val breadcrumbEvents = telemetryConfig?.firebaseBreadcrumbEvents ?: FirebaseBreadcrumbs.DEFAULT_EVENTS
        if (eventName !in breadcrumbEvents) {
            return
        }
        crashReportContext.logEvent(eventName, parameters)
    }

    private fun sendAnalyticsEvent(
        eventName: String,
        parameters: Map<String, String>,
        customParams: Map<String, String> = emptyMap(),
        countCall: Boolean = true,
        internalExcludes: Set<String> = emptySet(),
    ) {
        // Counting and breadcrumbs happen before the blacklist check, with the unsuffixed name and
        // raw params. A blacklisted event is therefore still counted and can still leave a
        // breadcrumb. countCall = false skips both.
        if (countCall) {
            telemetry.countEvent(eventName, parameters)
            logFirebaseBreadcrumb(eventName, parameters)
        }
        val config = adsConfig
        var name = eventName
        if (config != null) {
            // Entries are regexes; one that fails to compile matches the event name literally.
            if (config.analyticsBlacklist.any { pattern ->
                    try {
                        // matches requires the whole name to match: "view_.*" matches
                        // "view_click", but "click" does not.
                        Regex(pattern).matches(name)
                    } catch (e: Exception) {
                        // A pattern that fails to compile, such as "[", matches only an event
                        // named exactly "[".
                        pattern == name
                    }
                }
            ) {
                return
            }

            // Uses the same matching as the blacklist and is checked only after it. A matched
            // "cache_start" is sent as "cache_start_lib".
            if (config.analyticsLibSuffixList.any { pattern ->
                    try {
                        Regex(pattern).matches(name)
                    } catch (e: Exception) {
                        pattern == name
                    }
                }
            ) {
                name = "${name}_lib"
            }
        }

        // Order of steps: SDK stamps, then custom params, then exclusions. A custom value can
        // override an SDK stamp, but an excluded key is removed whatever set it.
        val params = enrichParams(parameters)
        mergeCustomParams(params, customParams)
        val excluded = excludedEventParams
        if (excluded.isNotEmpty()) {
            // Removing from the keys view removes the entries from the map itself.
            params.keys.removeAll(excluded)
        }
        if (internalExcludes.isNotEmpty()) {
            params.keys.removeAll(internalExcludes)
        }
        // The debug store records the final name and params, exactly as dispatched.
        platformWrapper.sendAnalyticsEvent(name, params)
        DebugAnalyticsEventStore.recordEvent(name, params)
    }

    private fun sendImpressionEvent(
        event: IAnalyticsEvent,
        hasAdNetworkName: Boolean,
        parameters: Map<String, String>,
        customParams: Map<String, String> = emptyMap(),
        countCall: Boolean = true,
    ) {
        // An impression without an ad network is sent as a dropped start and not counted.
        val effectiveEvent: IAnalyticsEvent =
            if (hasAdNetworkName) event else AnalyticsEvents.View.StartDropped(event, "missing_network_name")
        // Event params come first and caller params are added after them, so the caller's value
        // wins on a duplicate key. A dropped impression is never counted, whatever countCall says.
        sendAnalyticsEvent(
            eventName = effectiveEvent.getName(),
            parameters = effectiveEvent.getParameters() + parameters,
            customParams = customParams,
            countCall = hasAdNetworkName && countCall,
        )
    }

    private fun isReportableImpression(wildAdInfo: WildAdInfo): Boolean {
        // Only impressions from the MAX mediation can be dropped; every other mediation is always
        // reportable.
        if (wildAdInfo.mediationId != MediationId.MAX) {
            return true
        }
        val config = adsConfig
        // `!= true` treats a missing config, a missing maxConfig or a false flag alike, and all
        // three keep the impression reportable.
        if (config?.maxConfig?.dropRevenueWithoutNetworkName != true) {
            return true
        }
        // A null, empty or whitespace-only network name falls through to the drop below.
        if (!wildAdInfo.adNetworkName.isNullOrBlank()) {
            return true
        }
        WildLogger.log(
            "[Analytics] dropped view-start and ad revenue for an impression with no ad " +
                "network ad_type=${wildAdInfo.reportedAdType} ad_unit=${wildAdInfo.adUnitId}",
            LogLevel.WARNING,
        )
        return false
    }

    private fun mergeCustomParams(
        params: MutableMap<String, String>,
        customParams: Map<String, String>,
    ) {
        // Global custom params first, then the per-event ones; keys already set by the SDK
        // are the reserved set for both passes.
        val global = customEventParams
        // Returns early when there is nothing to merge, which avoids copying the key set on every
        // send.
        if (global.isEmpty() && customParams.isEmpty()) return
        // The snapshot is taken before either pass, so a global custom key is not treated as
        // reserved when the per-event pass sets it again. Global level=3 with per-event level=5
        // gives "5" and no warning.
        val reserved = HashSet(params.keys)
        applyCustomParams(params, global, reserved)
        applyCustomParams(params, customParams, reserved)
    }

    private fun applyCustomParams(
        params: MutableMap<String, String>,
        source: Map<String, String>,
        reserved: Set<String>,
    ) {
        for ((key, value) in source) {
            // Empty keys are skipped without a warning.
            if (key.isEmpty()) continue
            // A reserved key is still overridden; the collision is logged once per key.
            if (key in reserved) {
                // add returns false for a key already seen, so each collision warns once for the
                // reporter's lifetime, not once per event.
                if (warnedCustomParamCollisions.add(key)) {
                    WildLogger.log(
                        "[Analytics] a custom param overrides a reserved SDK key; using the " +
                            "game value key=$key",
                        LogLevel.WARNING,
                    )
                }
            }
            params[key] = value
        }
    }

    private fun bannerRefreshPolicyParams(opportunity: BannerViewOpportunity): Map<String, String> {
        // Returns an empty map when there is no config or no placement-specific banner config.
        // Otherwise it returns one key whose value is "true" or "false".
        val placement = adsConfig?.getSpecificBannerConfig(opportunity.placementName)
            ?: return emptyMap()
        return mapOf(
            "pause_auto_refresh_during_full_screen_ads" to
                placement.pauseAutoRefreshDuringFullScreenAds.toString(),
        )
    }

    /**
     * Maps each AdType to Firebase's ad_format label. The when is exhaustive, so adding an AdType
     * value forces an update here.
     */
    private fun firebaseAdFormat(adType: AdType): String =
        when (adType) {
            AdType.INTERSTITIAL -> "Interstitial"
            AdType.REWARDED -> "RewardedVideo"
            AdType.BANNER -> "Banner"
        }

    private fun trackFirebaseImpression(
        adPlatform: String,
        adNetworkName: String?,
        adUnitId: String?,
        reportedAdType: String?,
        currencyCode: String,
        revenue: Double,
    ) {
        val config = adsConfig
        // Only a config that explicitly disables Firebase tracking stops it; with no config yet,
        // impressions are still logged.
        if (config != null && !config.trackFirebaseAnalytics) {
            return
        }
        try {
            // putString accepts null, so a missing network or unit id is passed as null; ad_format
            // is left out entirely when reportedAdType is null.
            val bundle = Bundle()
            bundle.putString("ad_platform", adPlatform)
            bundle.putString("ad_source", adNetworkName)
            bundle.putString("ad_unit_name", adUnitId)
            if (reportedAdType != null) {
                bundle.putString("ad_format", reportedAdType)
            }
            bundle.putString("currency", currencyCode)
            bundle.putDouble("value", revenue)
            firebaseAnalytics.logEvent("ad_impression", bundle)
        } catch (e: Throwable) {
            telemetry.reportError(
                TelemetryErrorCode.FIREBASE_IMPRESSION_FAILED,
                "Firebase ad impression reporting failed",
                e,
            )
        }
    }

    private fun trackSingularRevenue(
        adNetworkName: String?,
        currency: String,
        value: Double,
        reportedAdType: String?,
    ) {
        val config = adsConfig
        // Same gating as Firebase: only a config that explicitly disables Singular revenue
        // tracking stops it.
        if (config != null && !config.trackSingularRevenue) {
            return
        }
        try {
            var data = SingularAdData(adNetworkName, currency, value)
            if (reportedAdType != null) {
                // If withAdType returns null, the data without an ad type is kept and still sent.
                data = data.withAdType(reportedAdType) ?: data
            }
            Singular.adRevenue(data)
        } catch (e: Throwable) {
            telemetry.reportError(
                TelemetryErrorCode.SINGULAR_REVENUE_FAILED,
                "Singular ad revenue reporting failed",
                e,
            )
        }
    }

    /**
     * Mediated impressions are always reported in USD, with the reported ad type's string value.
     */
    private fun trackSingularRevenue(wildAdInfo: WildAdInfo) {
        trackSingularRevenue(
            wildAdInfo.adNetworkName,
            "USD",
            wildAdInfo.revenue,
            wildAdInfo.reportedAdType.stringValue,
        )
    }

    /**
     * The mediation id becomes ad_platform, and the ad type goes through firebaseAdFormat, so
     * Firebase receives labels like "RewardedVideo" rather than the SDK's own strings.
     */
    private fun trackFirebaseImpression(wildAdInfo: WildAdInfo) {
        trackFirebaseImpression(
            wildAdInfo.mediationId.toString(),
            wildAdInfo.adNetworkName,
            wildAdInfo.adUnitId,
            firebaseAdFormat(wildAdInfo.reportedAdType),
            "USD",
            wildAdInfo.revenue,
        )
    }

    // endregion

    override fun setCustomEventParams(params: Map<String, String>) {
        // Merges rather than replaces, and new values win: {"a":"1"} plus {"a":"2","b":"3"} gives
        // {"a":"2","b":"3"}.
        customEventParams = customEventParams + params
    }

    override fun setExcludedEventParams(keys: Set<String>) {
        // Replaces the whole set instead of merging. The toSet copy keeps later changes to the
        // caller's collection from reaching this field.
        excludedEventParams = keys.toSet()
    }

    override fun clearCustomEventParams() {
        customEventParams = emptyMap()
    }

    override fun removeCustomEventParams(keys: Set<String>) {
        // Removes only the listed keys; keys that are not present are ignored.
        customEventParams = customEventParams - keys
    }

    override fun clearExcludedEventParams() {
        excludedEventParams = emptySet()
    }

    override fun setAppHarbrParams(appHarbrParams: () -> Map<String, String>) {
        this.appHarbrParams = appHarbrParams
    }

    override fun setMetadata(metadata: IWildAdsMetadata) {
        this.metadata = metadata
    }

    override fun setMediationAdapter(activeMediationAdapter: IWildMediationAdapter) {
        this.activeMediationAdapter = activeMediationAdapter
    }

    override fun onConfigurationChanged(adsConfig: WildAdsConfig) {
        // The config is stored before resolving, so a pending interrupt sent during
        // resolveViewInterrupt already follows the new blacklist, suffix and breadcrumb rules.
        this.adsConfig = adsConfig
        resolveViewInterrupt(adsConfig)
    }

    override fun recordAppBackground() {
        // Forwards to whichever tracker is installed, so nothing is recorded while the feature is
        // off.
        viewInterruptTracker.onBackground()
    }

    override fun recordAppForeground(adShowing: Boolean) {
        // onForeground returns true when a breadcrumb is still open although no ad is showing,
        // which means a close callback was missed.
        if (viewInterruptTracker.onForeground(adShowing)) {
            internalError(
                "view-interrupt",
                "StaleViewBreadcrumbAtForeground",
                "An impression was still open with no ad on screen \u2014 a close callback went missing.",
            )
        }
    }

    override fun initializationStart(startMediation: Boolean) {
        // The timestamp is set before sending, so the start event itself carries a
        // milliseconds_since_initialization_start close to 0.
        initializationStartTimestamp = System.currentTimeMillis()
        this.startMediation = startMediation
        val start = AnalyticsEvents.Initialization.Start(WebViewInfo.getVersion(), startMediation)
        sendAnalyticsEvent(start.getName(), start.getParameters())
    }

    override fun configFetch(
        eventSource: String,
        durationState: String,
        configSource: String,
        trigger: String,
        millisecondsSincePreviousEvent: Long,
        hasCachedConfig: Boolean,
        cachedConfigTimestamp: String?,
        cachedConfigSnapshot: String?,
    ) {
        // Only the init-triggered fetch sets the source reported by initializationSuccess; fetches
        // with other triggers leave it unchanged.
        if (trigger == ConfigFetchTrigger.INIT.value) {
            initConfigSource = configSource
        }
        val fetch = AnalyticsEvents.Initialization.ConfigFetch(
            eventSource,
            durationState,
            configSource,
            trigger,
            millisecondsSincePreviousEvent,
            hasCachedConfig,
            cachedConfigTimestamp,
            cachedConfigSnapshot,
        )
        sendAnalyticsEvent(fetch.getName(), fetch.getParameters())
    }

    override fun configInvalid(
        previousBuild: String,
        currentBuild: String,
        missing: String,
        unknown: String,
    ) {
        val invalid = AnalyticsEvents.Initialization.ConfigInvalid(
            previousBuild,
            currentBuild,
            missing,
            unknown,
        )
        sendAnalyticsEvent(invalid.getName(), invalid.getParameters())
    }

    override fun neftaInitializationStart(uuid: String, optimizationType: NeftaOptimizationType, dropUsers: Boolean) {
        // Kept so enrichParams stamps them on every later event.
        neftaSessionParams = AnalyticsEvents.Initialization.sessionParams(optimizationType)
        val start = AnalyticsEvents.Initialization.NeftaStart(uuid, optimizationType, dropUsers)
        sendAnalyticsEvent(start.getName(), start.getParameters())
    }

    override fun neftaInitializationSuccess(uuid: String, sdkVersion: String, millisecondsSinceInitializationStart: Long) {
        val success = AnalyticsEvents.Initialization.NeftaSuccess(uuid, sdkVersion, millisecondsSinceInitializationStart)
        sendAnalyticsEvent(success.getName(), success.getParameters())
    }

    override fun neftaInitializationFail(error: String, detail: String, sdkVersion: String?, millisecondsSinceInitializationStart: Long?) {
        val fail = AnalyticsEvents.Initialization.NeftaFail(error, detail, sdkVersion, millisecondsSinceInitializationStart)
        sendAnalyticsEvent(fail.getName(), fail.getParameters())
    }

    override fun offlineBypass(status: OfflineBypassStatus, interruptedMissed: Boolean, newOfflineSession: Boolean) {
        val verdict = AnalyticsEvents.OfflineBypass.Verdict(status, interruptedMissed, newOfflineSession)
        sendAnalyticsEvent(verdict.getName(), verdict.getParameters())
    }

    override fun offlineBypassPopup(event: String, status: String?) {
        val popup = AnalyticsEvents.OfflineBypass.Popup(event, status)
        sendAnalyticsEvent(popup.getName(), popup.getParameters())
    }

    override fun offlineBypassReadFail(selector: String, rawValue: String) {
        val fail = AnalyticsEvents.OfflineBypass.ReadFail(selector, rawValue)
        sendAnalyticsEvent(fail.getName(), fail.getParameters())
    }

    override fun initializationSuccess(millisecondsSinceInitializationStart: Long) {
        // Set before sending, so this event carries a milliseconds_since_initialization_success
        // near 0 and every later event carries the time elapsed since success.
        initializationSuccessTimestamp = System.currentTimeMillis()
        val success = AnalyticsEvents.Initialization.Success(
            millisecondsSinceInitializationStart,
            PlatformWrapperBuilder.analyticsStackName(platformWrapper),
            startMediation,
            initConfigSource,
        )
        sendAnalyticsEvent(success.getName(), success.getParameters())
    }

    override fun mediationInitializationStart(mediationId: String, sdkVersion: String) {
        // User consent is read from ConsentManager at send time, not cached.
        val start = AnalyticsEvents.Initialization.MediationStart(
            mediationId,
            sdkVersion,
            ConsentManager.getUserConsent(),
        )
        sendAnalyticsEvent(start.getName(), start.getParameters())
    }

    override fun mediationInitializationSuccess(mediationId: String, sdkVersion: String, millisecondsSinceMediationInitializationStart: Long, params: Map<String, String>) {
        // The supplier is invoked now, and its entries are added after params, so on a shared key
        // the supplier's value wins.
        val success = AnalyticsEvents.Initialization.MediationSuccess(
            mediationId,
            sdkVersion,
            millisecondsSinceMediationInitializationStart,
            ConsentManager.getUserConsent(),
            params + appHarbrParams(),
        )
        sendAnalyticsEvent(success.getName(), success.getParameters())
    }

    override fun mediationInitializationFail(mediationId: String, sdkVersion: String, millisecondsSinceMediationInitializationStart: Long, error: AdError) {
        val fail = AnalyticsEvents.Initialization.MediationFail(
            mediationId,
            sdkVersion,
            millisecondsSinceMediationInitializationStart,
            error,
        )
        sendAnalyticsEvent(fail.getName(), fail.getParameters())
    }

    override fun initializationFail(millisecondsSinceInitializationStart: Long, stage: Int, error: AdError, causeStage: SdkInitFailureReason?) {
        val fail = AnalyticsEvents.Initialization.Fail(
            error,
            stage,
            millisecondsSinceInitializationStart,
            causeStage,
            PlatformWrapperBuilder.analyticsStackName(platformWrapper),
            startMediation,
        )
        // A failure caused by a failed config fetch attempt is still sent to analytics, but it is
        // not counted in telemetry and leaves no breadcrumb.
        sendAnalyticsEvent(
            fail.getName(),
            fail.getParameters(),
            countCall = causeStage != SdkInitFailureReason.CONFIG_FETCH_ATTEMPT_FAILED,
        )
    }

    /**
     * Not part of the reporter interface. It sends the exception's simple class name and its
     * message, which may be null.
     */
    fun webViewPreloadFail(selector: String, mediationId: String, error: Throwable) {
        val fail = AnalyticsEvents.Initialization.WebViewPreloadFail(
            selector,
            mediationId,
            error.javaClass.simpleName,
            error.message,
        )
        sendAnalyticsEvent(fail.getName(), fail.getParameters())
    }

    override fun creativeBlocked(
        blockParams: CreativeBlock,
        mediationId: MediationId,
        adType: AdType,
        adUnitId: String?,
        adapterMetadata: WildAdInfo?,
        cacheAttemptId: String?,
        opportunityParams: AdOpportunityParams?,
    ) {
        // At show and display stages the adapter's reported ad type is used when adapter metadata
        // exists. At load and cached stages the requested ad type is always used.
        val reportedAdType = when (blockParams.stage) {
            CreativeBlockStage.SHOW, CreativeBlockStage.DISPLAY ->
                adapterMetadata?.reportedAdType ?: adType
            CreativeBlockStage.LOAD, CreativeBlockStage.CACHED -> adType
        }
        // Each field prefers a non-empty adapter value and falls back to the incident or the
        // argument. With an empty adapter network name, the incident's network name is used if it
        // is non-empty. A cacheAttemptId argument wins over the adapter's own.
        val blocked = AnalyticsEvents.Creative.Blocked(
            blockParams,
            mediationId.toString(),
            reportedAdType,
            adapterMetadata?.adUnitId?.takeIf { it.isNotEmpty() } ?: adUnitId,
            adapterMetadata?.adNetworkName?.takeIf { it.isNotEmpty() }
                ?: blockParams.incident.appHarbrNetworkName?.takeIf { it.isNotEmpty() },
            adapterMetadata?.creativeId?.takeIf { it.isNotEmpty() }
                ?: blockParams.incident.creativeId,
            cacheAttemptId ?: adapterMetadata?.cacheAttemptId,
            opportunityParams,
        )
        sendAnalyticsEvent(blocked.getName(), blocked.getParameters())
    }

    override fun internalError(source: String, error: String, message: String) {
        // Logged at error level and also sent as an event. This class uses it for stale
        // breadcrumbs and for cache successes without a provider.
        WildLogger.log("[Analytics] internal error source=$source error_code=$error $message", LogLevel.ERROR)
        val internalError = AnalyticsEvents.Internal.Error(source, error, message)
        sendAnalyticsEvent(internalError.getName(), internalError.getParameters())
    }

    override fun cacheStart(request: CacheRequest) {
        val start = AnalyticsEvents.Cache.Start(request)
        sendAnalyticsEvent(start.getName(), start.getParameters())
    }

    override fun cacheSuccess(request: CacheRequest, info: WildAdInfo) {
        // A missing provider only adds an internal error; the success event below is still sent.
        if (request.provider.isNullOrEmpty()) {
            internalError(
                "cache-success",
                "MissingProvider",
                "mediation=${request.ssid} ad_type=${request.adType} ad_unit=${request.adUnitId}",
            )
        }
        val event = AnalyticsEvents.Cache.Success(request, info.revenue)
        sendAnalyticsEvent(event.getName(), event.getParameters())
    }

    override fun cacheFail(request: CacheRequest, error: AdError) {
        val fail = AnalyticsEvents.Cache.Fail(request, error)
        sendAnalyticsEvent(fail.getName(), fail.getParameters())
    }

    override fun cacheMiss(mediationId: MediationId, adType: AdType) {
        val miss = AnalyticsEvents.Cache.Miss(
            AdsCommonParams(mediationId.toString(), adType, null, null, 0.0, null),
        )
        sendAnalyticsEvent(miss.getName(), miss.getParameters())
    }

    override fun cacheSkip(
        mediationId: MediationId,
        adType: AdType,
        error: AdError,
        skippedCount: Int,
        adUnitId: String?,
    ) {
        val skipped = AnalyticsEvents.Cache.Skip(
            AdsCommonParams(mediationId.toString(), adType, adUnitId, null, 0.0, null),
            error,
            skippedCount,
        )
        sendAnalyticsEvent(skipped.getName(), skipped.getParameters())
    }

    override fun noFill(
        mediationId: MediationId,
        adType: AdType,
        adUnitId: String,
        reason: NoFillReason,
    ) {
        val noFill = AnalyticsEvents.Cache.NoFill(
            AdsCommonParams(mediationId.toString(), adType, null, null, null, null),
            adUnitId,
            adType,
            reason,
        )
        sendAnalyticsEvent(noFill.getName(), noFill.getParameters())
    }

    override fun viewOpportunityFail(error: AdError, opportunityParams: AdOpportunityParams) {
        val fail = AnalyticsEvents.View.OpportunityFail(error, opportunityParams)
        sendAnalyticsEvent(fail.getName(), fail.getParameters(), opportunityParams.customParams)
    }

    override fun viewOpportunity(opportunityParams: AdOpportunityParams) {
        val opportunity = AnalyticsEvents.View.Opportunity(opportunityParams)
        // Opportunity, start and display are the only mediated view events that carry device_type.
        sendAnalyticsEvent(
            opportunity.getName(),
            opportunity.getParameters() + deviceParams,
            opportunityParams.customParams,
        )
    }

    override fun viewOpportunityDecision(opportunityParams: AdOpportunityParams) {
        val decision = AnalyticsEvents.View.OpportunityDecision(opportunityParams)
        sendAnalyticsEvent(decision.getName(), decision.getParameters(), opportunityParams.customParams)
    }

    override fun viewOpportunitySuccess(opportunityParams: AdOpportunityParams) {
        val success = AnalyticsEvents.View.OpportunitySuccess(opportunityParams)
        sendAnalyticsEvent(success.getName(), success.getParameters(), opportunityParams.customParams)
    }

    override fun adUnderlaySkipped(opportunityParams: AdOpportunityParams) {
        val skipped = AnalyticsEvents.AdUnderlay.Skipped(opportunityParams)
        sendAnalyticsEvent(skipped.getName(), skipped.getParameters(), opportunityParams.customParams)
    }

    override fun viewAttempt(adsViewParams: AdsViewParams) {
        // Sends the attempt with a null second argument and the custom params carried by
        // adsViewParams.
        val attempt = AnalyticsEvents.View.Attempt(adsViewParams, null)
        sendAnalyticsEvent(attempt.getName(), attempt.getParameters(), adsViewParams.customParams)
    }

    override fun viewStart(opportunityParams: AdOpportunityParams, wildAdInfo: WildAdInfo) {
        // Multipliers are computed from the ad info on each call, so start and display each
        // compute their own values.
        val multipliers = ecpmMultiplierCalculator.multipliersFor(wildAdInfo)
        val start = AnalyticsEvents.View.Start(opportunityParams, wildAdInfo, multipliers)
        // Computed once and used both for the start event and for the revenue fan-out, so the two
        // always agree.
        val reportableImpression = isReportableImpression(wildAdInfo)
        sendImpressionEvent(
            start,
            hasAdNetworkName = reportableImpression,
            parameters = sessionViewParams(opportunityParams, wildAdInfo.reportedAdType) + deviceParams,
            customParams = opportunityParams.customParams,
        )
        // The breadcrumb opens after the start event is sent, and it opens even for a dropped
        // impression, so a missed close is still detected.
        openViewInterruptBreadcrumb(opportunityParams, wildAdInfo)
        // Singular and Firebase receive revenue only for reportable impressions.
        if (reportableImpression) {
            trackSingularRevenue(wildAdInfo)
            trackFirebaseImpression(wildAdInfo)
        }
    }

    override fun viewDisplay(opportunityParams: AdOpportunityParams, wildAdInfo: WildAdInfo) {
        val multipliers = ecpmMultiplierCalculator.multipliersFor(wildAdInfo)
        val display = AnalyticsEvents.View.Display(opportunityParams, wildAdInfo, multipliers)
        sendAnalyticsEvent(
            display.getName(),
            display.getParameters() + sessionViewParams(opportunityParams, wildAdInfo.reportedAdType) + deviceParams,
            opportunityParams.customParams,
        )
    }

    override fun viewClick(opportunityParams: AdOpportunityParams, wildAdInfo: WildAdInfo) {
        // Built directly from the opportunity's placementId and opportunityId and the ad info, not
        // through getAdsViewParams.
        val adsViewParams = AdsViewParams(
            placementName = opportunityParams.placementId,
            placementAdType = opportunityParams.placementAdType,
            adNetworkName = wildAdInfo.adNetworkName,
            adUnitId = wildAdInfo.adUnitId,
            adRevenue = wildAdInfo.revenue,
            mediationId = wildAdInfo.mediationId.toString(),
            uuid = opportunityParams.opportunityId.toString(),
            reportedAdType = wildAdInfo.reportedAdType,
            creativeId = wildAdInfo.creativeId,
            bidCeiling = wildAdInfo.bidCeiling?.toString(),
            cacheAttemptId = wildAdInfo.cacheAttemptId,
        )
        val click = AnalyticsEvents.View.Click(adsViewParams, wildAdInfo)
        sendAnalyticsEvent(
            click.getName(),
            click.getParameters() + sessionViewParams(opportunityParams, wildAdInfo.reportedAdType),
            opportunityParams.customParams,
        )
    }

    override fun viewReward(opportunityParams: AdOpportunityParams, wildAdInfo: WildAdInfo) {
        // A reward does not end the view; the breadcrumb stays open until viewClose or viewFail.
        val reward = AnalyticsEvents.View.Reward(
            opportunityParams.getAdsViewParams(wildAdInfo),
            opportunityParams.millisecondsSinceViewStart(),
            wildAdInfo,
            opportunityParams.forceClose,
            opportunityParams.creativeClose,
        )
        sendAnalyticsEvent(reward.getName(), reward.getParameters(), opportunityParams.customParams)
    }

    override fun viewClose(
        opportunityParams: AdOpportunityParams,
        wildAdInfo: WildAdInfo,
    ) {
        val close = AnalyticsEvents.View.Close(
            opportunityParams.getAdsViewParams(wildAdInfo),
            opportunityParams.millisecondsSinceViewStart(),
            wildAdInfo,
            opportunityParams.forceClose,
            opportunityParams.creativeClose,
        )
        sendAnalyticsEvent(
            close.getName(),
            close.getParameters() + sessionViewParams(opportunityParams, wildAdInfo.reportedAdType),
            opportunityParams.customParams,
        )
        // The view ended normally, so its breadcrumb is closed.
        viewInterruptTracker.onViewEnded()
    }

    override fun viewFail(
        error: AdError,
        opportunityParams: AdOpportunityParams,
        wildAdInfo: WildAdInfo?,
    ) {
        // wildAdInfo may be null when the view fails before ad info exists; session stats then use
        // the placement's ad type.
        val adsViewParams = opportunityParams.getAdsViewParams(wildAdInfo)

        val fail = AnalyticsEvents.View.Fail(adsViewParams, error)
        sendAnalyticsEvent(
            fail.getName(),
            fail.getParameters() +
                sessionViewParams(opportunityParams, wildAdInfo?.reportedAdType ?: opportunityParams.placementAdType),
            opportunityParams.customParams,
        )
        // A failed view has ended too.
        viewInterruptTracker.onViewEnded()
    }

    override fun bannerViewOpportunityStart(bannerOpportunityParams: BannerViewOpportunity) {
        val start = AnalyticsEvents.Banner.ViewOpportunityStart(bannerOpportunityParams)
        sendAnalyticsEvent(
            start.getName(),
            start.getParameters() + bannerRefreshPolicyParams(bannerOpportunityParams),
        )
    }

    override fun bannerViewOpportunityStop(bannerOpportunityParams: BannerViewOpportunity) {
        val stop = AnalyticsEvents.Banner.ViewOpportunityStop(bannerOpportunityParams)
        sendAnalyticsEvent(
            stop.getName(),
            stop.getParameters() + bannerRefreshPolicyParams(bannerOpportunityParams),
        )
    }

    override fun bannerViewOpportunityFail(bannerOpportunityParams: BannerViewOpportunity, error: AdError) {
        val fail = AnalyticsEvents.Banner.ViewOpportunityFail(bannerOpportunityParams, error)
        sendAnalyticsEvent(
            fail.getName(),
            fail.getParameters() + bannerRefreshPolicyParams(bannerOpportunityParams),
        )
    }

    override fun bannerViewFail(bannerOpportunityParams: BannerViewOpportunity, error: AdError, wildAdInfo: WildAdInfo) {
        // Built from the banner opportunity, with the banner id as uuid; unlike bannerViewClick,
        // no bidCeiling is set.
        val adsViewParams = AdsViewParams(
            placementName = bannerOpportunityParams.placementName,
            placementAdType = bannerOpportunityParams.adType,
            adNetworkName = wildAdInfo.adNetworkName,
            adUnitId = wildAdInfo.adUnitId,
            adRevenue = wildAdInfo.revenue,
            mediationId = wildAdInfo.mediationId.toString(),
            uuid = bannerOpportunityParams.id.toString(),
            reportedAdType = wildAdInfo.reportedAdType,
            creativeId = wildAdInfo.creativeId,
            cacheAttemptId = wildAdInfo.cacheAttemptId,
        )

        val fail = AnalyticsEvents.View.Fail(adsViewParams, error)
        sendAnalyticsEvent(
            fail.getName(),
            fail.getParameters() +
                bannerSessionViewParams() +
                bannerRefreshPolicyParams(bannerOpportunityParams),
        )
    }

    /**
     * Passes the cache outcome, bid params and bid ceiling straight into the event; no session
     * stats or refresh policy are added.
     */
    override fun bannerCacheSuccess(bannerOpportunityParams: BannerViewOpportunity, wildAdInfo: WildAdInfo, cacheOutcome: ApsBidOutcome?, bidParams: Map<String, String>, bidCeiling: BidCeilingParams?) {
        val success = AnalyticsEvents.Banner.CacheSuccess(
            bannerOpportunityParams,
            wildAdInfo,
            cacheOutcome,
            bidParams,
            bidCeiling,
        )
        sendAnalyticsEvent(success.getName(), success.getParameters())
    }

    override fun bannerCacheFail(bannerOpportunityParams: BannerViewOpportunity, error: AdError, cacheOutcome: ApsBidOutcome?, bidCeiling: Double?, bidCeilingParams: BidCeilingParams?) {
        val fail = AnalyticsEvents.Banner.CacheFail(bannerOpportunityParams, error, cacheOutcome, bidCeiling, bidCeilingParams)
        sendAnalyticsEvent(fail.getName(), fail.getParameters())
    }

    /**
     * Uses the banner impression count from ImpressionSessionTracker at call time. Banner starts
     * open no view-interrupt breadcrumb.
     */
    override fun bannerViewStart(bannerOpportunityParams: BannerViewOpportunity, wildAdInfo: WildAdInfo, bidCeiling: Long?, sessionViewStats: SessionViewStats?, bidParams: Map<String, String>) {
        val start = AnalyticsEvents.View.BannerStart(
            bannerOpportunityParams,
            wildAdInfo,
            bidCeiling,
            ImpressionSessionTracker.getBannerImpressionCount(),
        )
        val reportableImpression = isReportableImpression(wildAdInfo)
        // A start that has a bid ceiling is not counted in telemetry and leaves no breadcrumb.
        // Stored session stats are used when given, and device_type wins over any same key in
        // bidParams.
        sendImpressionEvent(
            start,
            hasAdNetworkName = reportableImpression,
            parameters = bannerSessionViewParams(sessionViewStats) +
                bannerRefreshPolicyParams(bannerOpportunityParams) +
                bidParams +
                deviceParams,
            countCall = bidCeiling == null,
        )
        // A dropped banner impression still sends its dropped start above but skips revenue
        // reporting.
        if (!reportableImpression) {
            return
        }
        trackSingularRevenue(wildAdInfo)
        trackFirebaseImpression(wildAdInfo)
    }

    override fun bannerViewDisplay(bannerOpportunityParams: BannerViewOpportunity, wildAdInfo: WildAdInfo, bidParams: Map<String, String>) {
        val display = AnalyticsEvents.View.BannerDisplay(bannerOpportunityParams, wildAdInfo)
        sendAnalyticsEvent(
            display.getName(),
            display.getParameters() +
                bannerSessionViewParams() +
                bannerRefreshPolicyParams(bannerOpportunityParams) +
                bidParams +
                deviceParams,
        )
    }

    override fun bannerViewClick(bannerOpportunityParams: BannerViewOpportunity, wildAdInfo: WildAdInfo) {
        val adsViewParams = AdsViewParams(
            placementName = bannerOpportunityParams.placementName,
            placementAdType = bannerOpportunityParams.adType,
            adNetworkName = wildAdInfo.adNetworkName,
            adUnitId = wildAdInfo.adUnitId,
            adRevenue = wildAdInfo.revenue,
            mediationId = wildAdInfo.mediationId.toString(),
            uuid = bannerOpportunityParams.id.toString(),
            reportedAdType = wildAdInfo.reportedAdType,
            creativeId = wildAdInfo.creativeId,
            bidCeiling = wildAdInfo.bidCeiling?.toString(),
            cacheAttemptId = wildAdInfo.cacheAttemptId,
        )

        val click = AnalyticsEvents.View.Click(adsViewParams, wildAdInfo)
        sendAnalyticsEvent(
            click.getName(),
            click.getParameters() +
                bannerSessionViewParams() +
                bannerRefreshPolicyParams(bannerOpportunityParams),
        )
    }

    override fun bannerPauseAutoRefresh(bannerOpportunityParams: BannerViewOpportunity) {
        val refresh = AnalyticsEvents.Banner.PauseAutoRefresh(bannerOpportunityParams)
        sendAnalyticsEvent(
            refresh.getName(),
            refresh.getParameters() + bannerRefreshPolicyParams(bannerOpportunityParams),
        )
    }

    override fun bannerStartAutoRefresh(bannerOpportunityParams: BannerViewOpportunity) {
        val refresh = AnalyticsEvents.Banner.StartAutoRefresh(bannerOpportunityParams)
        sendAnalyticsEvent(
            refresh.getName(),
            refresh.getParameters() + bannerRefreshPolicyParams(bannerOpportunityParams),
        )
    }

    override fun rewardedButtonViewStart(mediationId: String, id: UUID) {
        // The rewarded-button events carry only the placement, the id and, for failures, the
        // error.
        val start = AnalyticsEvents.RewardedButtonView.Start(mediationId, id)
        sendAnalyticsEvent(start.getName(), start.getParameters())
    }

    override fun rewardedButtonViewOpportunity(mediationId: String, id: UUID) {
        val opportunity = AnalyticsEvents.RewardedButtonView.Opportunity(mediationId, id)
        sendAnalyticsEvent(opportunity.getName(), opportunity.getParameters())
    }

    override fun rewardedButtonViewFail(mediationId: String, id: UUID, error: AdError) {
        val fail = AnalyticsEvents.RewardedButtonView.Fail(mediationId, id, error)
        sendAnalyticsEvent(fail.getName(), fail.getParameters())
    }

    override fun customImpression(customImpression: CustomAdImpression) {
        // Custom impressions are never counted and leave no breadcrumb. The mediation and
        // sdkVersion keys that enrichParams adds from the active adapter are removed before
        // dispatch.
        val start = AnalyticsEvents.CustomImpression.Start(customImpression)
        sendAnalyticsEvent(
            start.getName(),
            start.getParameters(),
            countCall = false,
            internalExcludes = MEDIATION_KEYS,
        )
        // Without revenue, neither Singular nor Firebase is called; Singular receives no ad type
        // for custom impressions.
        customImpression.revenue?.let { revenue ->
            trackSingularRevenue(
                adNetworkName = customImpression.source,
                currency = customImpression.currency,
                value = revenue,
                reportedAdType = null,
            )
        }
        // An empty custom ad type becomes null, which leaves ad_format out of the Firebase bundle.
        customImpression.revenue?.let { revenue ->
            trackFirebaseImpression(
                adPlatform = CUSTOM_AD_PLATFORM,
                adNetworkName = customImpression.source,
                // Falls back to the placement when no provider placement id is set.
                adUnitId = customImpression.providerPlacementId.ifEmpty { customImpression.placement },
                reportedAdType = customImpression.adType.ifEmpty { null },
                currencyCode = customImpression.currency,
                revenue = revenue,
            )
        }
    }

    override fun setCrashReportKeys(
        game: String,
        apiKey: String,
        sdkEnabled: String,
    ): SdkSessionKeys {
        // Combines this run's runtime id, the first install id and the WebView version with the
        // caller's values, pushes them to the crash context and returns the same object.
        val sessionKeys = SdkSessionKeys(
            runtimeId.toString(),
            sdkEnabled,
            platformWrapper.firstInstallId,
            game,
            apiKey,
            WebViewInfo.getVersion(),
        )
        crashReportContext.setSessionKeys(sessionKeys)
        return sessionKeys
    }

    override fun userConsentUpdate(userConsentGranted: Boolean, partnerFanoutSuppressed: Boolean) {
        // Sends the consent state together with whether fanout to partners was suppressed.
        val update = AnalyticsEvents.UserConsent.Update(userConsentGranted, partnerFanoutSuppressed)
        sendAnalyticsEvent(update.getName(), update.getParameters())
    }
}
