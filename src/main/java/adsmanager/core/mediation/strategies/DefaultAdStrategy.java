/*
 * Picks a full-screen ad for a placement by taking the first entry from the cache controller that
 * matches the placement's ad type. The pick is then logged and written back to the opportunity.
 * Only interstitial and rewarded placements ever get an ad. Any other type yields a decision with
 * no plan.
 */
package adsmanager.core.mediation.strategies;

import adsmanager.core.analytics.AdOpportunityParams;
import adsmanager.core.api.LogLevel;
import adsmanager.core.configuration.WildAdsConfig;
import adsmanager.core.mediation.IWildFullScreenAd;
import adsmanager.core.mediation.WildFullScreenAdCacheController;
import adsmanager.core.utils.WildLogger;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.CollectionsKt;

/**
 * Default strategy to decide which ad to show.
 * This strategy does not implement any logic to decide which ad is better at certain time, it takes the first
 * of the ordered cached candidates of the placement's ad type.
 */
public final class DefaultAdStrategy implements IFullScreenAdStrategy {

    @NotNull
    private final AdStrategy NAME = AdStrategy.DEFAULT;

    /**
     * Volatile, so that a config replaced by onConfigurationChanged on another thread is seen by
     * later reads.
     */
    @NotNull
    private volatile WildAdsConfig adsConfig;

    @NotNull
    private final WildFullScreenAdCacheController interstitialCacheController;

    @NotNull
    private final WildFullScreenAdCacheController rewardedCacheController;

    public DefaultAdStrategy(@NotNull WildAdsConfig adsConfig,
                             @NotNull WildFullScreenAdCacheController interstitialCacheController,
                             @NotNull WildFullScreenAdCacheController rewardedCacheController) {
        this.adsConfig = adsConfig;
        this.interstitialCacheController = interstitialCacheController;
        this.rewardedCacheController = rewardedCacheController;
    }

    private StrategyDecision decide(AdOpportunityParams adOpportunity) {
        List candidates;
        // Each ad type reads from its own cache controller. Any other placement type takes an empty
        // list instead of a cache list.
        switch (adOpportunity.getPlacementAdType()) {
            case INTERSTITIAL:
                candidates = this.interstitialCacheController.getOrderedCandidatesAds();
                break;
            case REWARDED:
                candidates = this.rewardedCacheController.getOrderedCandidatesAds();
                break;
            default:
                candidates = CollectionsKt.emptyList();
                break;
        }

        // Only the head of the controller's ordered list is considered. Ordering is left entirely
        // to the controller.
        if (!candidates.isEmpty()) {
            IWildFullScreenAd ad = (IWildFullScreenAd) candidates.get(0);
            // The chosen ad's own revenue is reported, and the plan shows just that single ad.
            return new StrategyDecision(
                    getNAME(),
                    AdStrategyState.PLACEMENT_AD_USED,
                    ad.getRevenue(),
                    new ShowPlan.Single(ad));

        } else {
            // When nothing is cached, the decision carries zero revenue and no show plan, so there
            // is nothing for the caller to display.
            return new StrategyDecision(
                    getNAME(),
                    AdStrategyState.PLACEMENT_AD_TYPE_NOT_READY,
                    0.0,
                    null);
        }
    }

    @NotNull
    @Override
    public StrategyDecision evaluateStrategy(@NotNull AdOpportunityParams adOpportunity) {
        // The decision is computed first so that the log line and the opportunity record both use
        // the same state and revenue.
        final StrategyDecision candidate = decide(adOpportunity);
        WildLogger.INSTANCE.log("[Show] placement decided placement_ad_type=" + adOpportunity.getPlacementAdType() + " outcome=" + (candidate.getState() == null ? "none" : candidate.getState()), LogLevel.DEBUG);
        // This records the state and revenue on the opportunity as a side effect. It happens on
        // every call, whether or not an ad was found.
        adOpportunity.insertPlacementStrategyInfo(candidate.getState(), candidate.getRevenue());

        return candidate;
    }

    @NotNull
    @Override
    public AdStrategy getNAME() {
        return NAME;
    }

    @Override
    public void onConfigurationChanged(@NotNull WildAdsConfig newConfig) {
        // Only the reference is swapped. No cached state is rebuilt.
        this.adsConfig = newConfig;
    }
}
