/*
 * Collects, for one ad placement opportunity, the strategy decisions, cache snapshots and
 * impression timing, and turns them into analytics payloads. As placement, swap, back-to-back and
 * final selection decisions are made, callers write them into the mutable fields, mostly through
 * the insert methods. recordAdImpression then snapshots the previous impression from
 * ImpressionSessionTracker before registering the new one. analyticsParams flattens the state into
 * a string map, while adOpportunityData and getAdsViewParams build typed views from the same
 * fields. Between ads of a chain, awaitNextAdImpression clears the per-ad flag that
 * analyticsParams checks.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdSwapConfig
import adsmanager.core.configuration.BackToBackConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.PreferRewardedOverBackToBackConfig
import adsmanager.core.mediation.CreativeBlockCause
import adsmanager.core.mediation.ImpressionSessionTracker
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.WildFullScreenAdCacheController
import adsmanager.core.mediation.forceclose.ForceCloseSummary
import adsmanager.core.mediation.strategies.AdStrategy
import adsmanager.core.mediation.strategies.AdStrategyState
import adsmanager.core.mediation.strategies.CostAdjustedState
import adsmanager.core.mediation.strategies.SelectionSnapshot
import adsmanager.core.mediation.strategies.StoreReviewGuard
import java.util.UUID

/**
 * Only these four constructor values take part in equals, hashCode and copy; everything in the
 * body is left out of equality and is not carried over by copy().
 */
data class AdOpportunityParams(
    val placementId: String,
    val placementAdType: AdType,
    val opportunityId: UUID,
    val mediationId: MediationId
) {
    /**
     * Taken when the instance is built; millisecondsSinceOpportunityStart measures from here.
     */
    var opportunityStartTimestamp = System.currentTimeMillis()

    /**
     * Overwritten by insertSelectedStrategyInfo and always reported, so it reads 0.0 until a
     * strategy is selected.
     */
    var revenue: Double = 0.0
    var placementStrategyState: AdStrategyState? = null
    var placementStrategyRevenue: Double? = null
    var swapState: AdStrategyState? = null
    var swapRevenue: Double? = null
    var adSwapConfig: AdSwapConfig? = null
    var backToBackState: AdStrategyState? = null
    var backToBackRevenue: Double? = null
    var backToBackConfig: BackToBackConfig? = null
    /**
     * Starts as the placement's type and is replaced by the reported type of each recorded
     * impression, so it can differ from placementAdType afterwards.
     */
    var adType: AdType = placementAdType
    var adViewTimestamp: Long = System.currentTimeMillis()
    var selectedStrategy: AdStrategy = AdStrategy.DEFAULT
    /**
     * Null until the first recordAdImpression; while null, millisecondsSinceViewStart returns 0.
     */
    var viewStartTimestamp: Long? = null
    /**
     * Gains one entry per recordAdImpression, so a chain of ads leaves one entry for each shown
     * ad.
     */
    var displayedAdInfos: MutableList<WildAdInfo> = mutableListOf()
    /**
     * The ready lists and summed lists are replaced as a whole by insertReadyAdsInfo, never edited
     * in place here.
     */
    var readyInterstitialAdInfos: List<WildAdInfo> = listOf()
    var interstitialAds: List<AnalyticsSummedAd> = listOf()
    var readyRewardedAdInfos: List<WildAdInfo> = listOf()
    var rewardedAds: List<AnalyticsSummedAd> = listOf()
    var customParams: Map<String, String> = mapOf()
    /**
     * This and currentAdPosition are reported unchanged as total_ad_impression_count and
     * last_ad_impression_count.
     */
    var totalAdsToBeShown: Int = 0
    var currentAdPosition: Int = 0
    var showMaxWaitMs: Long = 0
    /**
     * The four last-impression fields hold the tracker's values read at the start of
     * recordAdImpression, so they describe the impression before the current one.
     */
    var lastImpressionTimestamp: Long? = null
    var lastImpressionAdType: AdType? = null
    var lastImpressionSelectedStrategy: AdStrategy? = null
    var inAppMillisecondsSinceLastImpression: Long? = null
    var forceClose: ForceCloseSummary? = null
    var backToBackBlockedNetwork: String? = null
    var backToBackBlockedTerm: String? = null
    var swapBlockedNetwork: String? = null
    var swapBlockedTerm: String? = null
    var preferRewardedOverBackToBackConfig: PreferRewardedOverBackToBackConfig? = null
    var sessionViewStats: SessionViewStats? = null
    // Why a creative guard took the ad off screen, when it did.
    var creativeClose: CreativeBlockCause? = null
    // Written by the banner- and duration-adjusted strategies and the selector; reported with
    // the opportunity decision.
    var bannerAdjusted: BannerAdjustedReport? = null
    var bannerAdjustedState: CostAdjustedState? = null
    var durationAdjusted: DurationAdjustedReport? = null
    var durationAdjustedState: CostAdjustedState? = null
    var decisionSummary: DecisionSummary? = null
    internal var selectionSnapshot: SelectionSnapshot? = null
    // Whether the store review guard was open (letting swaps and chains through) at this opportunity.
    var storeReviewGuardOpen: Boolean? = null

    /**
     * Only recordAdImpression (true) and awaitNextAdImpression (false) change this;
     * analyticsParams reads it to decide whether to report the concurrent gap.
     */
    var impressionRecordedForCurrentAd: Boolean = false
        private set

    /**
     * Rebuilt on every read; displayedAdInfos is copied with toList, so impressions recorded later
     * do not show up in an already returned value.
     */
    val adOpportunityData: AdOpportunityData get() = AdOpportunityData(
        mediationId = mediationId,
        revenue = revenue,
        placementId = placementId,
        placementAdType = placementAdType,
        opportunityId = opportunityId.toString(),
        impressionStrategy = selectedStrategy,
        cachedInterstitialAdInfos = readyInterstitialAdInfos,
        cachedRewardedAdInfos = readyRewardedAdInfos,
        displayedAdInfos = displayedAdInfos.toList(),
    )

    fun getAdsViewParams(
        forAdInfo: WildAdInfo? = null
    ): AdsViewParams {
        // Without a specific ad, a placeholder carrying only the mediation ID and placement type
        // is used, so the network, unit, revenue and bid fields take WildAdInfo's defaults.
        val adInfo = forAdInfo ?: WildAdInfo(mediationId, reportedAdType = placementAdType)

        return AdsViewParams(
            placementName = placementId,
            placementAdType = placementAdType,
            adNetworkName = adInfo.adNetworkName,
            adUnitId = adInfo.adUnitId,
            adRevenue = adInfo.revenue,
            mediationId = mediationId.toString(),
            uuid = opportunityId.toString(),
            reportedAdType = adInfo.reportedAdType,
            creativeId = adInfo.creativeId,
            ecpmBase = adInfo.ecpmBase?.toString(),
            bidFloor = adInfo.bidFloor?.toString(),
            bidCeiling = adInfo.bidCeiling?.toString(),
            bidFloorHistory = adInfo.bidFloorHistory,
            customParams = customParams,
            cacheAttemptId = adInfo.cacheAttemptId
        )
    }

    /**
     * All five swap fields are overwritten together; a call that omits the blocked values resets
     * them to null, clearing any block from an earlier call.
     */
    fun insertSwapInfo(
        state: AdStrategyState?,
        revenue: Double?,
        adSwapConfig: AdSwapConfig?,
        blockedNetwork: String? = null,
        blockedTerm: String? = null
    ) {
        this.swapState = state
        this.swapRevenue = revenue
        this.adSwapConfig = adSwapConfig
        this.swapBlockedNetwork = blockedNetwork
        this.swapBlockedTerm = blockedTerm
    }

    fun insertStoreReviewGuardInfo(guard: StoreReviewGuard) {
        // Stores only the guard's state at call time; later changes to the guard are not
        // reflected.
        storeReviewGuardOpen = guard.isOpen
    }

    fun insertPlacementStrategyInfo(
        state: AdStrategyState?,
        revenue: Double?,
    ) {
        this.placementStrategyState = state
        this.placementStrategyRevenue = revenue
    }

    fun insertSelectedStrategyInfo(
        selectedStrategy: AdStrategy,
        revenue: Double,
    ) {
        this.selectedStrategy = selectedStrategy
        this.revenue = revenue
    }

    fun insertReadyAdsInfo(
        interstitialAdsCache: WildFullScreenAdCacheController,
        rewardedAdsCache: WildFullScreenAdCacheController
    ) {
        // Candidates keep the cache's order; one without ad info becomes an empty WildAdInfo, so
        // the list length and positions match the candidate list.
        readyInterstitialAdInfos = interstitialAdsCache.getOrderedCandidatesAds()
            .map { info -> info.getAdInfo() ?: WildAdInfo() }
        readyRewardedAdInfos = rewardedAdsCache.getOrderedCandidatesAds()
            .map { info -> info.getAdInfo() ?: WildAdInfo() }
        // These summed lists are what putAdUnitParams expands into per-ad keys.
        this.interstitialAds = interstitialAdsCache.summedAds()
        this.rewardedAds = rewardedAdsCache.summedAds()
    }

    /**
     * The order of steps matters: previous-impression values are read before recordImpression
     * registers this one. adType is updated before the tracker calls, so they use the ad's
     * reported type. The view is counted before SessionViewStats.capture runs, and one timestamp
     * serves both viewStartTimestamp and recordImpression.
     */
    fun recordAdImpression(adInfo: WildAdInfo) {
        lastImpressionTimestamp = ImpressionSessionTracker.getLastImpressionTimestamp()
        lastImpressionAdType = ImpressionSessionTracker.getLastImpressionAdType()
        lastImpressionSelectedStrategy = ImpressionSessionTracker.getLastImpressionStrategy()
        inAppMillisecondsSinceLastImpression = ImpressionSessionTracker.inAppMillisecondsSinceLastImpression()
        val currentTimeMillis = System.currentTimeMillis()
        viewStartTimestamp = currentTimeMillis
        impressionRecordedForCurrentAd = true
        displayedAdInfos.add(adInfo)
        this.adType = adInfo.reportedAdType
        ImpressionSessionTracker.countSessionView(adType)
        this.sessionViewStats = SessionViewStats.capture(this.adType)
        ImpressionSessionTracker.recordImpression(currentTimeMillis, adType, selectedStrategy)
    }

    fun awaitNextAdImpression() {
        // Call between ads of a chain so that analyticsParams(true) leaves out the concurrent gap
        // until the next impression is recorded.
        impressionRecordedForCurrentAd = false
    }

    fun millisecondsSinceOpportunityStart(): Long =
        System.currentTimeMillis() - opportunityStartTimestamp

    fun millisecondsSinceViewStart(): Long =
        viewStartTimestamp?.let { System.currentTimeMillis() - it } ?: 0L

    /**
     * Returns 0 when no previous impression exists, so the caller cannot tell "none" from "just
     * now".
     */
    fun millisecondsSinceLastImpression(): Long =
        lastImpressionTimestamp?.let { System.currentTimeMillis() - it } ?: 0L

    /**
     * Each nullable field adds its key only when set. Selected strategy, revenue, opportunity age,
     * show wait and the two counts are always present.
     */
    fun analyticsParams(awaitingNextAdImpression: Boolean = false): Map<String, String> {
        val analyticsMap = mutableMapOf<String, String>()
        placementStrategyState?.let { analyticsMap["placement_strategy_state"] = it.toString() }
        placementStrategyRevenue?.let { analyticsMap["placement_strategy_revenue"] = it.toString() }
        swapState?.let { analyticsMap["swap_state"] = it.toString() }
        swapRevenue?.let { analyticsMap["swap_revenue"] = it.toString() }
        adSwapConfig?.thresholdType?.let { analyticsMap["swap_config_mode"] = it.toString() }
        adSwapConfig?.fixedThresholdValue?.let { analyticsMap["swap_config_fixed_threshold"] = it.toString() }
        adSwapConfig?.percentageThresholdValue?.let { analyticsMap["swap_config_percentage_threshold"] = it.toString() }
        swapBlockedNetwork?.let { analyticsMap["swap_blocked_network"] = it }
        swapBlockedTerm?.let { analyticsMap["swap_blocked_term"] = it }
        backToBackState?.let { analyticsMap["back_to_back_state"] = it.toString() }
        backToBackRevenue?.let { analyticsMap["back_to_back_revenue"] = it.toString() }
        backToBackConfig?.thresholdType?.let { analyticsMap["back_to_back_config_mode"] = it.toString() }
        backToBackConfig?.fixedThresholdValue?.let { analyticsMap["back_to_back_config_fixed_threshold"] = it.toString() }
        backToBackConfig?.percentageThresholdValue?.let { analyticsMap["back_to_back_config_percentage_threshold"] = it.toString() }
        backToBackBlockedNetwork?.let { analyticsMap["back_to_back_blocked_network"] = it }
        storeReviewGuardOpen?.let { analyticsMap["store_review_guard_open"] = it.toString() }
        backToBackBlockedTerm?.let { analyticsMap["back_to_back_blocked_term"] = it }
        // Keys appear only for a config that exists and has enabled == true; a disabled config
        // contributes nothing.
        preferRewardedOverBackToBackConfig.takeIf { it?.enabled == true }?.let { config ->
            analyticsMap["rv_priority_over_b2b_config_mode"] = config.thresholdType.toString()
            analyticsMap["rv_priority_over_b2b_fixed_threshold"] = config.fixedThresholdValue.toString()
            analyticsMap["rv_priority_over_b2b_percentage_threshold"] = config.percentageThresholdValue.toString()
        }
        inAppMillisecondsSinceLastImpression?.let { analyticsMap["milliseconds_since_last_impression_in_app"] = it.toString() }
        lastImpressionAdType?.let { analyticsMap["last_impression_ad_type"] = it.toString() }
        lastImpressionSelectedStrategy?.let { analyticsMap["last_impression_selected_strategy"] = it.toString() }
        // Interstitial keys are written before rewarded ones, each group numbered from 1 by its
        // list position.
        putAdUnitParams(analyticsMap, "interstitial", interstitialAds)
        putAdUnitParams(analyticsMap, "rewarded", rewardedAds)
        analyticsMap["selected_strategy"] = selectedStrategy.toString()
        analyticsMap["revenue"] = revenue.toString()
        analyticsMap["milliseconds_since_opportunity_start"] = millisecondsSinceOpportunityStart().toString()
        analyticsMap["show_wait_max_ms"] = showMaxWaitMs.toString()
        // The concurrent gap is left out only when the caller is awaiting the next ad and none has
        // been recorded for it. For example, after awaitNextAdImpression, analyticsParams(true)
        // drops it, while analyticsParams() keeps it.
        if (!awaitingNextAdImpression || impressionRecordedForCurrentAd) {
            analyticsMap["milliseconds_since_last_impression_concurrent"] = millisecondsSinceLastImpression().toString()
        }
        analyticsMap["total_ad_impression_count"] = totalAdsToBeShown.toString()
        analyticsMap["last_ad_impression_count"] = currentAdPosition.toString()

        return analyticsMap
    }

    /**
     * Writes five keys per summed ad, so three interstitial ads add fifteen entries, from
     * interstitial_1_revenue through interstitial_3_ecpm_multiplier.
     */
    private fun putAdUnitParams(
        analyticsMap: MutableMap<String, String>,
        cachedAdType: String,
        ads: List<AnalyticsSummedAd>,
    ) {
        ads.forEachIndexed { index: Int, analyticsSummedAd: AnalyticsSummedAd ->
            analyticsMap[mountAdUnitAnalyticsKey(cachedAdType, index, "revenue")] =
                analyticsSummedAd.revenue
            analyticsMap[mountAdUnitAnalyticsKey(cachedAdType, index, "ad_network")] =
                analyticsSummedAd.adNetworkName
            analyticsMap[mountAdUnitAnalyticsKey(cachedAdType, index, "is_cached")] =
                analyticsSummedAd.isReady
            analyticsMap[mountAdUnitAnalyticsKey(cachedAdType, index, "ad_unit_id")] =
                analyticsSummedAd.adUnitId
            analyticsMap[mountAdUnitAnalyticsKey(cachedAdType, index, "ecpm_multiplier")] =
                analyticsSummedAd.ecpmMultiplier
        }
    }

    /**
     * The zero-based index is shifted to one-based: index 0 with "rewarded" and "ad_network" gives
     * "rewarded_1_ad_network".
     */
    fun mountAdUnitAnalyticsKey(cachedAdType: String, index: Int, requestedParam: String): String =
        "${cachedAdType}_${index + 1}_$requestedParam"

    /**
     * Overwrites all five back-to-back fields together, with the same reset of omitted blocked
     * values to null as insertSwapInfo.
     */
    fun insertBackToBackInfo(
        state: AdStrategyState?,
        revenue: Double?,
        config: BackToBackConfig?,
        blockedNetwork: String? = null,
        blockedTerm: String? = null
    ) {
        this.backToBackState = state
        this.backToBackRevenue = revenue
        this.backToBackConfig = config
        this.backToBackBlockedNetwork = blockedNetwork
        this.backToBackBlockedTerm = blockedTerm
    }
}
