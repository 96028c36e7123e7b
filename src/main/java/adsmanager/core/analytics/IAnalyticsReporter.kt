/*
 * Defines the contract for reporting SDK analytics events: initialization, configuration, consent,
 * ad views, caching, banners, the creative guard, offline bypass, and the Nefta and mediation
 * setup. It extends IConfigObserver, so a reporter also takes part in configuration observation.
 * Setter methods supply the metadata, mediation adapter, and excluded or custom event parameters.
 * Most stages use separate start, success and fail methods, and the outcome methods take a timeMs
 * value.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.CustomAdImpression
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.configuration.IConfigObserver
import adsmanager.core.api.OfflineBypassStatus
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.NeftaOptimizationType
import adsmanager.core.internal.CacheRequest
import adsmanager.core.mediation.CreativeBlock
import adsmanager.core.mediation.IWildMediationAdapter
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.aps.ApsBidOutcome
import java.util.UUID

/**
 * Any implementation must also provide whatever IConfigObserver requires, in addition to the event
 * methods below.
 */
interface IAnalyticsReporter : IConfigObserver {
    fun setMetadata(metadata: IWildAdsMetadata)
    fun setMediationAdapter(adapter: IWildMediationAdapter)

    /**
     * Takes the app build version and the adapter id and version, and returns an SdkSessionKeys
     * holding six identifier strings.
     */
    fun setCrashReportKeys(
        appBuildVersion: String,
        mediationAdapterId: String,
        mediationAdapterVersion: String
    ): SdkSessionKeys

    fun recordAppForeground(firstLaunch: Boolean)
    fun recordAppBackground()

    /**
     * Excluded keys and custom params each have a set call and a clear call, while
     * removeCustomEventParams drops only the named custom keys.
     */
    fun setExcludedEventParams(keys: Set<String>)
    fun clearExcludedEventParams()
    fun setCustomEventParams(params: Map<String, String>)
    fun removeCustomEventParams(keys: Set<String>)
    fun clearCustomEventParams()

    /**
     * baseView defaults to true, so a call without arguments reports the base-view case.
     */
    fun initializationStart(baseView: Boolean = true)
    fun initializationSuccess(timeMs: Long)
    /**
     * The Int code is passed alongside the AdError, and cause is optional and null by default.
     */
    fun initializationFail(timeMs: Long, code: Int, e: AdError, cause: SdkInitFailureReason? = null)

    /**
     * appContext and context default to null, so callers may leave them out.
     */
    fun configFetch(
        siteId: String, engineSiteId: String, appUuid: String, engineUuid: String,
        timeMs: Long, isFirstLaunch: Boolean, appContext: String? = null, context: String? = null
    )

    fun configInvalid(mediation: String, fieldName: String, value: String, reasonCode: String)
    fun internalError(siteId: String, appUuid: String, context: String)
    fun userConsentUpdate(eu: Boolean, personalized: Boolean)

    fun rewardedButtonViewOpportunity(siteId: String, placement: UUID)
    fun rewardedButtonViewStart(siteId: String, placement: UUID)
    fun rewardedButtonViewFail(siteId: String, placement: UUID, e: AdError)

    fun customImpression(impression: CustomAdImpression)

    /**
     * viewAttempt takes AdsViewParams, while the later view events take AdOpportunityParams. Of
     * the events that carry a WildAdInfo, only viewFail lets it be left out.
     */
    fun viewAttempt(params: AdsViewParams)
    fun viewOpportunity(opportunity: AdOpportunityParams)
    fun viewOpportunitySuccess(opportunity: AdOpportunityParams)
    fun viewOpportunityFail(e: AdError, params: AdOpportunityParams)
    fun viewStart(opportunity: AdOpportunityParams, info: WildAdInfo)
    fun viewDisplay(opportunity: AdOpportunityParams, info: WildAdInfo)
    fun viewFail(e: AdError, params: AdOpportunityParams, info: WildAdInfo? = null)
    fun viewClick(opportunity: AdOpportunityParams, info: WildAdInfo)
    fun viewClose(opportunity: AdOpportunityParams, info: WildAdInfo)
    fun viewReward(opportunity: AdOpportunityParams, info: WildAdInfo)
    /**
     * These two events carry only the opportunity and no ad info.
     */
    fun adUnderlaySkipped(opportunity: AdOpportunityParams)
    fun viewOpportunityDecision(opportunity: AdOpportunityParams)

    /** The creative guard blocked a creative at [block]'s stage; [displayedInfo] is the ad it hit, when known. */
    fun creativeBlocked(
        block: CreativeBlock,
        mediationId: MediationId,
        adFormat: AdType,
        requestedAdUnitId: String?,
        displayedInfo: WildAdInfo?,
        cacheAttemptId: String? = null,
        params: AdOpportunityParams? = null,
    )

    /** Supplies the AppHarbr keys added to the mediation initialization success. */
    fun setAppHarbrParams(appHarbrParams: () -> Map<String, String>)

    fun neftaInitializationStart(sdkVersion: String, optimizationType: NeftaOptimizationType, hasConsent: Boolean)
    fun neftaInitializationSuccess(sdkVersion: String, nuid: String, timeMs: Long)
    /**
     * Unlike the start and success events, this takes nullable sdkVersion and timeMs, and the
     * failure is described by two strings instead of an AdError.
     */
    fun neftaInitializationFail(error: String, detail: String, sdkVersion: String?, timeMs: Long?)

    fun offlineBypass(status: OfflineBypassStatus, internetOnly: Boolean, showBlockingPopup: Boolean)
    fun offlineBypassPopup(event: String, status: String?)
    fun offlineBypassReadFail(selector: String, rawValue: String)

    fun mediationInitializationStart(engineSiteId: String, engineUuid: String)

    fun mediationInitializationSuccess(
        engineSiteId: String,
        engineUuid: String,
        timeMs: Long,
        extras: Map<String, String> = emptyMap()
    )

    fun mediationInitializationFail(
        engineSiteId: String,
        engineUuid: String,
        timeMs: Long,
        e: AdError
    )

    /** Cache pipeline. */
    fun cacheStart(request: CacheRequest)
    fun cacheSuccess(request: CacheRequest, info: WildAdInfo)
    fun cacheFail(request: CacheRequest, e: AdError)
    fun cacheMiss(engineAdUnitId: MediationId, type: AdType)
    /**
     * Unlike cacheMiss, a skip carries the error, a ttlSeconds value and an optional free-text
     * reason.
     */
    fun cacheSkip(engineAdUnitId: MediationId, type: AdType, e: AdError, ttlSeconds: Int, reason: String? = null)
    /**
     * noFill adds a placementKey and a typed NoFillReason to the ad unit and type.
     */
    fun noFill(engineAdUnitId: MediationId, type: AdType, placementKey: String, reason: NoFillReason)

    /** Banner-view lifecycle. */
    fun bannerViewOpportunityStart(opportunity: BannerViewOpportunity)
    fun bannerViewOpportunityStop(opportunity: BannerViewOpportunity)
    /**
     * timeMs is nullable but has no default, so callers must pass it even when it is null. stats
     * and extras are optional.
     */
    fun bannerViewStart(opportunity: BannerViewOpportunity, info: WildAdInfo, timeMs: Long?, stats: SessionViewStats? = null, extras: Map<String, String> = emptyMap())
    fun bannerViewDisplay(opportunity: BannerViewOpportunity, info: WildAdInfo, extras: Map<String, String> = emptyMap())
    fun bannerViewFail(opportunity: BannerViewOpportunity, e: AdError, info: WildAdInfo)
    fun bannerViewClick(opportunity: BannerViewOpportunity, info: WildAdInfo)
    fun bannerStartAutoRefresh(opportunity: BannerViewOpportunity)
    fun bannerPauseAutoRefresh(opportunity: BannerViewOpportunity)
    /** Distinct from `bannerViewFail`. */
    fun bannerViewOpportunityFail(opportunity: BannerViewOpportunity, e: AdError)

    /**
     * The APS bid outcome and the BidCeilingParams are optional, and the fail variant also accepts
     * an optional bidPrice.
     */
    fun bannerCacheSuccess(
        opportunity: BannerViewOpportunity,
        info: WildAdInfo,
        outcome: ApsBidOutcome? = null,
        extras: Map<String, String> = emptyMap(),
        params: BidCeilingParams? = null,
    )
    fun bannerCacheFail(
        opportunity: BannerViewOpportunity,
        e: AdError,
        outcome: ApsBidOutcome? = null,
        bidPrice: Double? = null,
        params: BidCeilingParams? = null,
    )

}
