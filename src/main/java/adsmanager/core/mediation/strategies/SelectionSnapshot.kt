package adsmanager.core.mediation.strategies

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.BannerAdjustedSlot
import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdNetworkBlockMatcher
import adsmanager.core.configuration.AdStrategyBlocks
import adsmanager.core.configuration.AdStrategySlot
import adsmanager.core.configuration.NetworkMatchMode
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.Clock
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.WildFullScreenAdCacheController

/**
 * One request's view of the cached full-screen inventory: a fixed slot per configured interstitial
 * and rewarded unit (interstitials first), each with its ad when one is ready, its expected
 * duration, the banner revenue that duration displaces, and the network blocks that apply to it.
 * The banner inputs are read once, so every strategy of the request sees the same moment.
 */
class SelectionSnapshot private constructor(
    val basis: BannerBasis,
    val bannerRevenues: List<Double>,
    val secondsSinceLastBanner: Double?,
    val slots: List<Slot>,
) {
    /** The slots that hold a ready ad. */
    val present: List<Slot> get() = slots.filter { it.present }

    /** The slot name of [ad], or null when no slot holds it. */
    fun nameOf(ad: IWildFullScreenAd): String? = slots.firstOrNull { it.ad === ad }?.name

    /**
     * [barred]: an ad of the other type whose network may not be swapped in; [chainBlocked]: its
     * network may not be chained back to back.
     */
    data class Slot(
        val adType: AdType,
        val index: Int,
        val present: Boolean,
        val ad: IWildFullScreenAd?,
        val revenue: Double,
        val displacedCost: Double,
        val duration: AdDuration,
        val barred: Boolean,
        val chainBlocked: Boolean,
        val cacheAgeSeconds: Double?,
    ) {
        val name: String get() = BannerAdjustedSlot.name(adType, index)
    }

    companion object {
        /** The opportunity's snapshot, taken now and kept on it when it has none yet. */
        internal fun of(
            opportunity: AdOpportunityParams,
            config: WildAdsConfig,
            interstitialCache: WildFullScreenAdCacheController,
            rewardedCache: WildFullScreenAdCacheController,
            clock: Clock,
            bannerBasis: () -> BannerBasis,
            bannerRevenues: () -> List<Double>,
            secondsSinceLastBanner: () -> Double?,
        ): SelectionSnapshot = opportunity.selectionSnapshot ?: run {
            val basis = bannerBasis()
            val placement = config.getFullscreenSpecificConfig(opportunity.placementId, opportunity.placementAdType)
            val swapTerms = AdStrategyBlocks.INSTANCE.blockedNetworkTerms(config.adNetworksBlockedFromStrategies, AdStrategySlot.SWAP)
            val chainTerms = AdStrategyBlocks.INSTANCE.blockedNetworkTerms(config.adNetworksBlockedFromStrategies, AdStrategySlot.BACK_TO_BACK)
            fun blocked(info: WildAdInfo, names: List<String>, terms: List<String>) =
                AdNetworkBlockMatcher.INSTANCE.matchedTerm(info, names, NetworkMatchMode.EXACT) != null ||
                    AdNetworkBlockMatcher.INSTANCE.matchedTerm(info, terms, NetworkMatchMode.SUBSTRING) != null
            val now = clock.nowMs()
            val slots = listOf(AdType.INTERSTITIAL to interstitialCache, AdType.REWARDED to rewardedCache).flatMap { (adType, cache) ->
                cache.ads.mapIndexed { index, unit ->
                    val info = unit.getAdInfo()?.takeIf { unit.isReady() }
                    val duration = AdDurationResolver.INSTANCE.resolve(config.costAdjustedConfig, adType, unit.adUnitConfig.adUnitId)
                    Slot(
                        adType = adType,
                        index = index,
                        present = info != null,
                        ad = unit.takeIf { info != null },
                        revenue = info?.revenue ?: 0.0,
                        // The banner revenue per second of the basis over the ad's duration.
                        displacedCost = if (basis.usable && basis.refreshSeconds > 0.0) {
                            basis.meanRevenue / basis.refreshSeconds * duration.seconds
                        } else {
                            0.0
                        },
                        duration = duration,
                        barred = info != null && adType != opportunity.placementAdType &&
                            blocked(info, placement.adTypeSwapConfig.blockedAdNetworkNames, swapTerms),
                        chainBlocked = info != null && blocked(info, placement.backToBackConfig.blockedAdNetworkNames, chainTerms),
                        cacheAgeSeconds = info?.cachedAtMs?.let { (now - it) / 1000.0 },
                    )
                }
            }
            SelectionSnapshot(basis, bannerRevenues(), secondsSinceLastBanner(), slots)
                .also { opportunity.selectionSnapshot = it }
        }
    }
}
