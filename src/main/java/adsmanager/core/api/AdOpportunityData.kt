package adsmanager.core.api

import adsmanager.core.configuration.MediationId
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.strategies.AdStrategy

/**
 * What the game hears about one show opportunity: the placement, the strategy that showed it, the
 * ads that were cached for it and the ads that it displayed.
 */
data class AdOpportunityData(
    val mediationId: MediationId,
    val revenue: Double,
    val placementId: String,
    val placementAdType: AdType,
    val opportunityId: String,
    val impressionStrategy: AdStrategy,
    val cachedInterstitialAdInfos: List<WildAdInfo>,
    val cachedRewardedAdInfos: List<WildAdInfo>,
    val displayedAdInfos: List<WildAdInfo>,
)
