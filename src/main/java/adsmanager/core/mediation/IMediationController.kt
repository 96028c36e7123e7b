package adsmanager.core.mediation

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAdSize
import adsmanager.core.api.BannerPositions
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.debug.BannerAdjustedDebugSnapshot
import adsmanager.core.internal.LoadTimelineRecorder
import android.view.ViewGroup
import kotlinx.coroutines.delay

/**
 * What the SDK asks of its mediation: caching, full-screen shows, banners and the debug views.
 * [MediationController] is the one the SDK builds; the debug build wraps it.
 */
interface IMediationController {
    @Throws(AdError.FailedToInitializeMediation::class, AdError.MediationNotAvailable::class)
    suspend fun initialize(adsConfig: WildAdsConfig, adsDelegate: IAdsDelegate?)

    fun onConfigurationChanged(adsConfig: WildAdsConfig)

    fun getMediationId(): MediationId

    fun setMetadata(metadata: IWildAdsMetadata)

    fun setOnFullScreenAdCached(fullScreenAdCachedListener: () -> Unit)

    fun onConsentChanged()

    fun trackAppEvent(event: String, params: Map<String, String>)

    // Full-screen ads

    fun startCachingVideoAds()

    fun getInterstitialAdUnitIds(): List<String>

    fun getRewardedAdUnitIds(): List<String>

    fun getPrioritizedInterstitialAds(): List<WildAdInfo>

    fun getPrioritizedRewardedAds(): List<WildAdInfo>

    fun getSpecificAdInfo(adUnitId: String, type: AdType): WildAdInfo?

    fun isInterstitialAdUnitLoaded(adUnitId: String): Boolean

    fun isRewardedAdUnitLoaded(adUnitId: String): Boolean

    fun isInterstitialAdReady(): Boolean

    fun isInterstitialAdReady(placementId: String): Boolean

    fun isRewardedAdCached(): Boolean

    fun isRewardedAdReady(placementId: String): Boolean

    /** True when a cached full-screen ad is worth at least [revenue]. */
    fun hasCachedAdWorth(revenue: Double): Boolean

    @Throws(AdError.IncompatibleConfig::class, AdError.MediationNotInitialized::class)
    fun loadInterstitialAdUnit(adUnitId: String)

    @Throws(AdError.IncompatibleConfig::class, AdError.MediationNotInitialized::class)
    fun loadRewardedAdUnit(adUnitId: String)

    /**
     * Shows a full-screen ad for [opportunity]; [onResult] gets null on success or the error, once.
     */
    fun showFullScreenAd(
        opportunity: AdOpportunityParams,
        onShow: ((AdOpportunityData) -> Unit)?,
        onClose: ((AdOpportunityData) -> Unit)?,
        onResult: (AdError?, AdOpportunityParams) -> Unit,
    )

    fun isShowingFullScreenAd(): Boolean

    /** Suspends until [placementId] has an ad of [adType] ready; the caller bounds the wait. */
    suspend fun awaitAdReady(placementId: String, adType: AdType) {
        while (!(if (adType == AdType.REWARDED) isRewardedAdReady(placementId) else isInterstitialAdReady(placementId))) {
            delay(AD_READY_POLL_MS)
        }
    }

    fun rearmStoreReviewGuard()

    /** Null when the guard is not configured. */
    fun isStoreReviewGuardOpen(): Boolean?

    // Banners

    fun showBanner(bannerPreferredPositions: BannerPositions): AdError?

    fun hideBanner()

    fun destroyBanner()

    fun reevaluateBanner()

    fun getDisplayedBannerSize(): BannerAdSize?

    fun showHostedBanner(placementId: String, container: ViewGroup, callback: ((AdError) -> Unit)?): AdError?

    fun hideHostedBanner(placementId: String)

    fun destroyHostedBanner(placementId: String)

    /** Refuses every hosted banner from now on with [hostedBannersRefusal]. */
    fun refuseHostedBanners(hostedBannersRefusal: AdError)

    fun getDisplayedHostedBannerSize(placementId: String): BannerAdSize?

    // Debug views and hooks

    fun getLoadStateSnapshots(): List<AdUnitLoadStateSnapshot>

    fun getLoadTimeline(): List<LoadTimelineRecorder.Entry>

    fun getLoadBehavior(): String

    fun getCacheLimitDebugSnapshots(): List<CacheLimitDebugSnapshot>

    fun getBannerAdjustedDebugSnapshot(): BannerAdjustedDebugSnapshot?

    fun simulateExpiredReload(adUnitId: String, type: AdType, advanceBeyondCeiling: Boolean): Boolean

    fun simulateCreativeCloseOnNextRewarded(delayMs: Long): Boolean

    fun launchCreativeCheckDashboard(): Boolean

    companion object {
        /** How often [awaitAdReady] looks again. */
        const val AD_READY_POLL_MS = 250L
    }
}
