/*
 * Decides whether a full-screen placement should show an ad of the other full-screen type instead
 * of its own. evaluateStrategy reads the placement's swap config and lets decide compare the
 * cached candidates of both types. It then applies the optional store-review veto and records the
 * outcome on the AdOpportunityParams. It returns a single-ad StrategyDecision whose score is the
 * sanitized swap weight times the swap revenue. Only the first own-type candidate and the first
 * eligible alternative candidate are ever compared, and adsConfig can be replaced at any time
 * through onConfigurationChanged.
 */
package adsmanager.core.mediation.strategies;

import adsmanager.core.analytics.AdOpportunityParams;
import adsmanager.core.api.AdType;
import adsmanager.core.api.LogLevel;
import adsmanager.core.configuration.AdNetworkBlockMatcher;
import adsmanager.core.configuration.AdStrategyBlocks;
import adsmanager.core.configuration.AdStrategySlot;
import adsmanager.core.configuration.AdSwapConfig;
import adsmanager.core.configuration.ConfigKt;
import adsmanager.core.configuration.IFullScreenPlacementConfig;
import adsmanager.core.configuration.InterstitialPlacementConfig;
import adsmanager.core.configuration.NetworkMatchMode;
import adsmanager.core.configuration.RewardedPlacementConfig;
import adsmanager.core.configuration.SwapThresholdType;
import adsmanager.core.configuration.WildAdsConfig;
import adsmanager.core.mediation.IWildFullScreenAd;
import adsmanager.core.mediation.WildAdInfo;
import adsmanager.core.mediation.WildFullScreenAdCacheController;
import adsmanager.core.utils.WildLogger;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

// Swap ad allows eligible interstitial ads to be presented over rewarded placements, or eligible
// rewarded ads to be presented over interstitial placements per the swap configuration.
public final class SwapAdStrategy implements IFullScreenAdStrategy {
    /**
     * Volatile, so a config set by onConfigurationChanged on another thread is visible to later
     * evaluations.
     */
    @NotNull
    private volatile WildAdsConfig adsConfig;
    /**
     * Supplies the own-type list on interstitial placements and the alternative list on rewarded
     * ones.
     */
    @NotNull
    private final WildFullScreenAdCacheController interstitialCacheController;
    /**
     * Supplies the own-type list on rewarded placements and the alternative list on interstitial
     * ones.
     */
    @NotNull
    private final WildFullScreenAdCacheController rewardedCacheController;
    // Optional store-review guard. Null disables the rule entirely.
    @Nullable
    private final StoreReviewGuard storeReviewGuard;
    @NotNull
    private final AdStrategy NAME;

    public SwapAdStrategy(@NotNull WildAdsConfig adsConfig,
                          @NotNull WildFullScreenAdCacheController interstitialCacheController,
                          @NotNull WildFullScreenAdCacheController rewardedCacheController,
                          @Nullable StoreReviewGuard storeReviewGuard) {
        this.adsConfig = adsConfig;
        this.interstitialCacheController = interstitialCacheController;
        this.rewardedCacheController = rewardedCacheController;
        this.storeReviewGuard = storeReviewGuard;
        this.NAME = AdStrategy.SWAP_AD;
    }

    @Override
    @NotNull
    public AdStrategy getNAME() {
        return NAME;
    }

    @Override
    public void onConfigurationChanged(@NotNull WildAdsConfig adsConfig) {
        this.adsConfig = adsConfig;
    }

    /**
     * Returns the first blocking term for an ad, or null when the ad may be swapped in. The swap
     * config's own blocked names are matched exactly and checked first, so their term is the one
     * reported when both lists match. The config-wide strategy blocks for the SWAP slot are then
     * matched as substrings.
     */
    private String blockedTermFor(WildAdInfo adUnitForSwap, AdSwapConfig swapConfig) {
        String match = AdNetworkBlockMatcher.INSTANCE.matchedTerm(adUnitForSwap, swapConfig.getBlockedAdNetworkNames(), NetworkMatchMode.EXACT);
        if (match == null) {
            match = AdNetworkBlockMatcher.INSTANCE.matchedTerm(adUnitForSwap, AdStrategyBlocks.INSTANCE.blockedNetworkTerms(adsConfig.getAdNetworksBlockedFromStrategies(), AdStrategySlot.SWAP), NetworkMatchMode.SUBSTRING);
        }
        return match;
    }

    // Pure decision core: no I/O, no logging.
    private SwapDecision decide(AdOpportunityParams adOpportunity, AdSwapConfig swapConfig) {
        boolean enableFallback;
        // The casts below assume the placement config matches the placement type; a config of the
        // other type throws ClassCastException.
        IFullScreenPlacementConfig placementSpecificConfig = adsConfig.getFullscreenSpecificConfig$core_release(adOpportunity.getPlacementId(), adOpportunity.getPlacementAdType());
        // The swapped type is the placement's own ad type. The alternative type is the other one,
        // whose ad would be shown instead.
        List<IWildFullScreenAd> candidatesForSwappedAdType;
        List<IWildFullScreenAd> candidatesForAlternativeAdType;
        switch (adOpportunity.getPlacementAdType()) {
            case INTERSTITIAL:
                candidatesForSwappedAdType = this.interstitialCacheController.getOrderedCandidatesAds();
                candidatesForAlternativeAdType = this.rewardedCacheController.getOrderedCandidatesAds();
                InterstitialPlacementConfig interstitialConfig = (InterstitialPlacementConfig) placementSpecificConfig;
                enableFallback = interstitialConfig.getEnableFallbackToRewarded();
                break;
            case REWARDED:
                candidatesForSwappedAdType = this.rewardedCacheController.getOrderedCandidatesAds();
                candidatesForAlternativeAdType = this.interstitialCacheController.getOrderedCandidatesAds();
                RewardedPlacementConfig rewardedConfig = (RewardedPlacementConfig) placementSpecificConfig;
                enableFallback = rewardedConfig.getEnableFallbackToInterstitial();
                break;
            default:
                // Non-full-screen placements never swap.
                return null;
        }
        // Only the first own-type candidate matters; its revenue is the benchmark the alternative
        // ad must beat.
        IWildFullScreenAd bestPendingCandidateForSwappedAdType = candidatesForSwappedAdType.isEmpty() ? null : (IWildFullScreenAd) CollectionsKt.first(candidatesForSwappedAdType);
        // Checks run in a fixed order: no alternative ads, all alternatives blocked, no own-type
        // ad, swap disabled, then the threshold. An empty alternative list wins over everything
        // and reports zero revenue.
        if (candidatesForAlternativeAdType.isEmpty()) {
            return new SwapDecision(AdStrategyState.ALTERNATIVE_AD_TYPE_NOT_READY, 0.0d, null, null, null);
        }
        List<IWildFullScreenAd> list = getEligibleAdUnitsForSwap$core_release(swapConfig, candidatesForAlternativeAdType);
        // Every alternative was excluded. The reported revenue is that of the first alternative
        // even though it is ineligible. The first candidate with a blocked term supplies the
        // reported network name and term. Candidates excluded only for lacking ad info leave both
        // null.
        if (list.isEmpty()) {
            List<WildAdInfo> adInfos = new ArrayList<>();
            for (IWildFullScreenAd candidate : candidatesForAlternativeAdType) {
                WildAdInfo adInfo = candidate.getAdInfo();
                if (adInfo != null) {
                    adInfos.add(adInfo);
                }
            }
            Pair<WildAdInfo, String> block = null;
            for (WildAdInfo info : adInfos) {
                String blockedTerm = blockedTermFor(info, swapConfig);
                if (blockedTerm != null) {
                    block = new Pair<>(info, blockedTerm);
                    break;
                }
            }
            return new SwapDecision(AdStrategyState.AD_NET_BLACKLISTED, ((IWildFullScreenAd) CollectionsKt.first(candidatesForAlternativeAdType)).getRevenue(), null, block != null ? AdNetworkBlockMatcher.INSTANCE.reportedName(block.getFirst()) : null, block != null ? block.getSecond() : null);
        }
        IWildFullScreenAd adUnitToSwap = (IWildFullScreenAd) CollectionsKt.first(list);
        double adToSwapRevenue = adUnitToSwap.getRevenue();
        // With no own-type ad, the alternative is shown without any threshold. It goes out as a
        // swap when swap is enabled, otherwise as a fallback when the placement's fallback flag
        // allows it.
        if (bestPendingCandidateForSwappedAdType == null) {
            if (swapConfig.getEnabled()) {
                return new SwapDecision(AdStrategyState.PLACEMENT_AD_TYPE_NOT_READY, adToSwapRevenue, adUnitToSwap, null, null);
            }
            if (enableFallback) {
                return new SwapDecision(AdStrategyState.FALLBACK_TO_ALTERNATIVE, adToSwapRevenue, adUnitToSwap, null, null);
            }
            return new SwapDecision(AdStrategyState.SWAP_DISABLED_FOR_PLACEMENT, adToSwapRevenue, null, null, null);
        }
        // Disabled outcomes keep the alternative's revenue but carry no ad.
        if (!swapConfig.getEnabled()) {
            return new SwapDecision(AdStrategyState.SWAP_DISABLED_FOR_PLACEMENT, adToSwapRevenue, null, null, null);
        }
        double bestToSwapRevenue = bestPendingCandidateForSwappedAdType.getRevenue();
        // Argument order matters: the own-type best revenue builds the threshold, and the
        // alternative's revenue is tested against it.
        if (shouldSwapAd$core_release(swapConfig, bestToSwapRevenue, adUnitToSwap.getRevenue())) {
            return new SwapDecision(AdStrategyState.SWAP_THRESHOLD_MET, adToSwapRevenue, adUnitToSwap, null, null);
        }
        return new SwapDecision(AdStrategyState.SWAP_THRESHOLD_NOT_MET, adToSwapRevenue, null, null, null);
    }

    // The store-review guard can veto a swap: on interstitial placements the int-to-RV swap, on
    // rewarded placements the RV-to-int swap. Without a guard nothing is held back.
    private boolean isHeldBackByStoreReviewGuard(AdType placementAdType) {
        StoreReviewGuard storeReviewGuard = this.storeReviewGuard;
        if (storeReviewGuard == null) {
            return false;
        }
        switch (placementAdType) {
            case REWARDED:
                return storeReviewGuard.blocksSwapFromRvToInt$core_release();
            case INTERSTITIAL:
                return storeReviewGuard.blocksSwapFromIntToRv$core_release();
            default:
                return false;
        }
    }

    @Override
    @NotNull
    public StrategyDecision evaluateStrategy(@NotNull AdOpportunityParams adOpportunity) {
        // The swap config is fetched once and passed on, so decide, the report and the weight all
        // use the same one.
        IFullScreenPlacementConfig placementSpecificConfig = adsConfig.getFullscreenSpecificConfig$core_release(adOpportunity.getPlacementId(), adOpportunity.getPlacementAdType());
        AdSwapConfig swapConfig = placementSpecificConfig.getAdTypeSwapConfig();
        SwapDecision decision = decide(adOpportunity, swapConfig);
        // A null decision, which decide returns for non-full-screen placement types, leaves state
        // null, revenue zero and no plan; the log then shows outcome=none.
        AdStrategyState state = decision != null ? decision.state : null;
        IWildFullScreenAd adToShow = decision != null ? decision.ad : null;
        if (adToShow != null && isHeldBackByStoreReviewGuard(adOpportunity.getPlacementAdType())) {
            // Only outcomes that carry an ad to show are vetoed; the others keep their own state.
            state = AdStrategyState.BLOCKED_BY_STORE_REVIEW_GUARD;
            adToShow = null;
        }
        // Revenue survives the veto and every no-ad outcome, so the returned decision still
        // carries revenue and a score even when it has nothing to show.
        double swapRevenue = decision != null ? decision.revenue : 0.0d;
        WildLogger logger = WildLogger.INSTANCE;
        AdType placementAdType = adOpportunity.getPlacementAdType();
        Object logState = state != null ? state : "none";
        logger.log("[Show] swap decided placement_ad_type=" + placementAdType + " outcome=" + logState, LogLevel.DEBUG);
        adOpportunity.insertSwapInfo(state, swapRevenue, swapConfig, decision != null ? decision.reportedName : null, decision != null ? decision.blockedTerm : null);
        AdStrategy name = getNAME();
        ShowPlan.Single single = adToShow != null ? new ShowPlan.Single(adToShow) : null;
        // Example: a weight that sanitizes to 0.5 and a swap revenue of 4.0 give a score of 2.0,
        // which StrategySelector ranks against other strategies' scores.
        double score = ConfigKt.sanitizeStrategyWeight(swapConfig.getWeight()) * swapRevenue;
        return new StrategyDecision(name, state, swapRevenue, single, false, false, score);
    }

    /**
     * Keeps the alternative candidates in their given order, dropping any with no ad info or with
     * a blocked network term. The first survivor becomes the swap ad.
     */
    @NotNull
    public final List<IWildFullScreenAd> getEligibleAdUnitsForSwap$core_release(@NotNull AdSwapConfig swapConfig, @NotNull List<? extends IWildFullScreenAd> orderedCandidatesForAlternativeAdType) {
        List<IWildFullScreenAd> eligible = new ArrayList<>();
        for (IWildFullScreenAd candidate : orderedCandidatesForAlternativeAdType) {
            WildAdInfo adInfo = candidate.getAdInfo();
            boolean allow = adInfo != null && blockedTermFor(adInfo, swapConfig) == null;
            if (allow) {
                eligible.add(candidate);
            }
        }
        return eligible;
    }

    /**
     * Swaps only when the alternative revenue strictly exceeds the threshold built on the own-type
     * revenue. Example: own 2.0, percentage 0.25 and fixed 0.3 give thresholds of 2.5 and 2.3. An
     * alternative at 2.4 passes FIXED only, so PERCENTAGE and PERCENTAGE_AND_FIXED return false,
     * since the combined type needs both thresholds.
     */
    public final boolean shouldSwapAd$core_release(@NotNull AdSwapConfig swapConfig, double swappedAdTypeCandidateRevenue, double swappedAdTypeBestCandidateRevenue) {
        double revenueAbsoluteThreshold = swapConfig.getFixedThresholdValue() + swappedAdTypeCandidateRevenue;
        double revenuePercentageThreshold = swappedAdTypeCandidateRevenue * (swapConfig.getPercentageThresholdValue() + 1);
        SwapThresholdType thresholdType = swapConfig.getThresholdType();
        switch (thresholdType) {
            case PERCENTAGE:
                return swappedAdTypeBestCandidateRevenue > revenuePercentageThreshold;
            case FIXED:
                return swappedAdTypeBestCandidateRevenue > revenueAbsoluteThreshold;
            case PERCENTAGE_AND_FIXED:
                return swappedAdTypeBestCandidateRevenue > revenuePercentageThreshold && swappedAdTypeBestCandidateRevenue > revenueAbsoluteThreshold;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    // Defaults storeReviewGuard to null when bit 8 of the mask is set.
    public SwapAdStrategy(WildAdsConfig adsConfig, WildFullScreenAdCacheController interstitialCacheController,
                          WildFullScreenAdCacheController rewardedCacheController, StoreReviewGuard storeReviewGuard,
                          int defaultsMask, DefaultConstructorMarker marker) {
        this(adsConfig, interstitialCacheController, rewardedCacheController, (defaultsMask & 8) != 0 ? null : storeReviewGuard);
    }

    /** What decide found: the outcome, the swap revenue, the ad to swap in, and a block's names. */
    private static final class SwapDecision {
        final AdStrategyState state;
        final double revenue;
        final IWildFullScreenAd ad;
        final String reportedName;
        final String blockedTerm;

        SwapDecision(AdStrategyState state, double revenue, IWildFullScreenAd ad, String reportedName, String blockedTerm) {
            this.state = state;
            this.revenue = revenue;
            this.ad = ad;
            this.reportedName = reportedName;
            this.blockedTerm = blockedTerm;
        }
    }
}
