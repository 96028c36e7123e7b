/*
 * Decides whether an ad opportunity should show a chain of several cached full-screen ads back to
 * back instead of a single placement ad. evaluateStrategy fetches the placement's
 * BackToBackConfig. decide then draws candidates from the interstitial and rewarded cache
 * controllers, drops those from blocked networks and sums the revenue of the first adsAmount
 * survivors, and shouldBackToBack weighs that sum against the placement ad's revenue. An optional
 * StoreReviewGuard can then cancel a chain. The outcome is written into the opportunity and
 * returned as a StrategyDecision scored by the sanitized weight times the chain revenue.
 */
package adsmanager.core.mediation.strategies;

import adsmanager.core.analytics.AdOpportunityParams;
import adsmanager.core.api.AdType;
import adsmanager.core.api.LogLevel;
import adsmanager.core.configuration.AdNetworkBlockMatcher;
import adsmanager.core.configuration.AdStrategyBlocks;
import adsmanager.core.configuration.AdStrategySlot;
import adsmanager.core.configuration.BackToBackConfig;
import adsmanager.core.configuration.ConfigKt;
import adsmanager.core.configuration.NetworkMatchMode;
import adsmanager.core.configuration.SwapThresholdType;
import adsmanager.core.configuration.WildAdsConfig;
import adsmanager.core.mediation.IWildFullScreenAd;
import adsmanager.core.mediation.WildAdInfo;
import adsmanager.core.mediation.WildFullScreenAdCacheController;
import adsmanager.core.utils.WildLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BackToBackAdStrategy implements IFullScreenAdStrategy {

    @NotNull
    private final AdStrategy NAME;

    /**
     * Volatile, so a config set by onConfigurationChanged is seen by later evaluateStrategy calls
     * on any thread.
     */
    @NotNull
    private volatile WildAdsConfig adsConfig;

    @NotNull
    private final WildFullScreenAdCacheController interstitialCacheController;

    @NotNull
    private final WildFullScreenAdCacheController rewardedCacheController;

    /**
     * When null, chains are never vetoed.
     */
    @Nullable
    private final StoreReviewGuard storeReviewGuard;

    public BackToBackAdStrategy(@NotNull WildAdsConfig adsConfig, @NotNull WildFullScreenAdCacheController interstitialCacheController, @NotNull WildFullScreenAdCacheController rewardedCacheController, @Nullable StoreReviewGuard storeReviewGuard) {
        adsConfig.getClass();
        interstitialCacheController.getClass();
        rewardedCacheController.getClass();
        NAME = AdStrategy.BACK_TO_BACK_ADS;
        this.adsConfig = adsConfig;
        this.interstitialCacheController = interstitialCacheController;
        this.rewardedCacheController = rewardedCacheController;
        this.storeReviewGuard = storeReviewGuard;
    }

    /** Default-arguments constructor: bit 8 of the mask leaves out the store review guard. */
    public BackToBackAdStrategy(WildAdsConfig adsConfig, WildFullScreenAdCacheController interstitialCacheController, WildFullScreenAdCacheController rewardedCacheController, StoreReviewGuard storeReviewGuard, int defaultsMask, DefaultConstructorMarker marker) {
        this(adsConfig, interstitialCacheController, rewardedCacheController, (defaultsMask & 8) != 0 ? null : storeReviewGuard);
    }

    /**
     * Returns the first blocking term for the ad, or null when it may be chained. An exact match
     * against the placement's own blocked network names is tried first; only if that fails is a
     * substring match made against the global terms blocked for the BACK_TO_BACK slot.
     */
    private final String blockedTermFor(WildAdInfo adInfo, BackToBackConfig config) {
        String matched = AdNetworkBlockMatcher.INSTANCE.matchedTerm(adInfo, config.getBlockedAdNetworkNames(), NetworkMatchMode.EXACT);
        if (matched == null) {
            matched = AdNetworkBlockMatcher.INSTANCE.matchedTerm(adInfo, AdStrategyBlocks.INSTANCE.blockedNetworkTerms(adsConfig.getAdNetworksBlockedFromStrategies(), AdStrategySlot.BACK_TO_BACK), NetworkMatchMode.SUBSTRING);
        }
        return matched;
    }

    /**
     * Sums getRevenue over the list; an empty list gives 0.0, and revenues 0.5 and 0.3 give 0.8.
     */
    private final double calculateTotalRevenue(List<? extends IWildFullScreenAd> ads) {
        Collection units = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(ads, 10));
        double sum = 0.0;
        for (IWildFullScreenAd ad : ads) {
            sum += ad.getRevenue();
            units.add(Unit.INSTANCE);
        }
        return sum;
    }

    /**
     * Returns null for placement ad types other than INTERSTITIAL and REWARDED, which
     * evaluateStrategy turns into a null outcome with zero revenue.
     */
    private final DecisionResult decide(AdOpportunityParams opportunity, BackToBackConfig config) {
        AdType placementAdType = opportunity.getPlacementAdType();
        List placementAds;
        List crossAds;
        switch (placementAdType) {
            case INTERSTITIAL:
                placementAds = interstitialCacheController.getOrderedCandidatesAds();
                // For an interstitial placement the chain pool is the interstitials alone, unless
                // rewarded ads are allowed, in which case both caches are merged by revenue.
                crossAds = config.getAllowRewardedAds() ? mergeByRevenue(placementAds, rewardedCacheController.getOrderedCandidatesAds()) : placementAds;
                break;
            case REWARDED:
                placementAds = rewardedCacheController.getOrderedCandidatesAds();
                // For a rewarded placement the pool starts as the interstitial candidates and is
                // merged with the rewarded ones only when rewarded ads are allowed.
                crossAds = interstitialCacheController.getOrderedCandidatesAds();
                if (config.getAllowRewardedAds()) {
                    crossAds = mergeByRevenue(placementAds, crossAds);
                    break;
                }
                break;
            default:
                return null;
        }
        // The first ordered placement candidate is the single ad the chain competes with; it is
        // null when that cache is empty.
        IWildFullScreenAd placementAd = (IWildFullScreenAd) CollectionsKt.firstOrNull(placementAds);
        List allAllowedAds = getEligibleAdUnitsForBackToBack$core_release(config, crossAds);
        // The chain revenue is computed before any check, so every outcome, including disabled,
        // reports what the chain would have earned.
        List backToBackAds = CollectionsKt.take((Iterable) allAllowedAds, config.getAdsAmount());
        double revenueOfBackToBack = calculateTotalRevenue(backToBackAds);
        if (!config.getEnabled()) {
            return new DecisionResult(AdStrategyState.BACK_TO_BACK_DISABLED_FOR_PLACEMENT, revenueOfBackToBack, null, null, null);
        }
        // This counts the raw pool before blocking, so a pool that is large enough only before
        // filtering falls through to the blacklist check below.
        if (crossAds.size() < config.getAdsAmount()) {
            return new DecisionResult(AdStrategyState.BACK_TO_BACK_NOT_ENOUGH_CACHED_ADS, revenueOfBackToBack, null, null, null);
        }
        // Example: adsAmount 3 and a pool of 4 ads of which 2 pass the filter yields
        // AD_NET_BLACKLISTED. The loop below only finds the first ad that matches a blocking term,
        // so that its network and term can be reported.
        if (allAllowedAds.size() < config.getAdsAmount()) {
            Iterable candidates = (Iterable) crossAds;
            Pair blocked = null;
            ArrayList adInfos = new ArrayList();
            Iterator adIterator = candidates.iterator();
            while (adIterator.hasNext()) {
                Object candidate = adIterator.next();
                WildAdInfo adInfo = ((IWildFullScreenAd) candidate).getAdInfo();
                if (adInfo != null) adInfos.add(adInfo);
            }
            Iterator infoIterator = ((Iterable) adInfos).iterator();
            while (true) {
                if (!infoIterator.hasNext()) {
                    blocked = null;
                    break;
                }
                Object candidate = infoIterator.next();
                WildAdInfo adInfo = (WildAdInfo) candidate;
                String matchedTerm = blockedTermFor(adInfo, config);
                if (matchedTerm != null) {
                    blocked = new Pair(adInfo, matchedTerm);
                    break;
                }
            }
            Pair pair = blocked;
            // Ads dropped only for lacking ad info match no term, so the reported name and term
            // can both be null here.
            return new DecisionResult(AdStrategyState.AD_NET_BLACKLISTED, revenueOfBackToBack, null, pair != null ? AdNetworkBlockMatcher.INSTANCE.reportedName((WildAdInfo) pair.getFirst()) : null, pair != null ? (String) pair.getSecond() : null);
        } else if (placementAd == null) {
            // When the placement has no ready ad the chain is still returned, so it can be shown
            // without any revenue comparison.
            return new DecisionResult(AdStrategyState.PLACEMENT_AD_TYPE_NOT_READY, revenueOfBackToBack, backToBackAds, null, null);
        } else if (shouldBackToBack$core_release(config, placementAd.getRevenue(), revenueOfBackToBack)) {
            return new DecisionResult(AdStrategyState.BACK_TO_BACK_THRESHOLD_MET, revenueOfBackToBack, backToBackAds, null, null);
        } else {
            return new DecisionResult(AdStrategyState.BACK_TO_BACK_THRESHOLD_NOT_MET, revenueOfBackToBack, null, null, null);
        }
    }

    /** Merges two lists ordered by descending revenue into one list in the same order. */
    private final List<IWildFullScreenAd> mergeByRevenue(List<? extends IWildFullScreenAd> available, List<? extends IWildFullScreenAd> allowed) {
        ArrayList sorted = new ArrayList(available.size() + allowed.size());
        int availableIdx = 0;
        int allowedIdx = 0;
        while (availableIdx < available.size() && allowedIdx < allowed.size()) {
            if (allowed.get(allowedIdx).getRevenue() > available.get(availableIdx).getRevenue()) {
                sorted.add(allowed.get(allowedIdx));
                allowedIdx++;
            } else {
                sorted.add(available.get(availableIdx));
                availableIdx++;
            }
        }
        // Once one list runs out, the rest of the other is appended; at most one of these two
        // calls adds anything.
        sorted.addAll(available.subList(availableIdx, available.size()));
        sorted.addAll(allowed.subList(allowedIdx, allowed.size()));
        return sorted;
    }

    @Override
    @NotNull
    public StrategyDecision evaluateStrategy(@NotNull AdOpportunityParams opportunity) {
        opportunity.getClass();
        // Config is looked up per placement id and ad type, so each placement can set its own
        // back-to-back rules.
        BackToBackConfig config = adsConfig.getFullscreenSpecificConfig$core_release(opportunity.getPlacementId(), opportunity.getPlacementAdType()).getBackToBackConfig();
        DecisionResult das = decide(opportunity, config);
        AdStrategyState decision = das != null ? das.state : null;
        List ads = das != null ? das.ads : null;
        // The guard is consulted only when decide produced a chain, which happens for
        // BACK_TO_BACK_THRESHOLD_MET and PLACEMENT_AD_TYPE_NOT_READY. A veto replaces the outcome
        // and drops the ads but keeps the revenue.
        if (ads != null) {
            StoreReviewGuard guard = storeReviewGuard;
            if (guard != null && guard.blocksBackToBackAds$core_release()) {
                decision = AdStrategyState.BLOCKED_BY_STORE_REVIEW_GUARD;
                ads = null;
            }
        }
        double globalRevenue = das != null ? das.revenue : 0.0;
        WildLogger.INSTANCE.log("[Show] back-to-back decided placement_ad_type=" + opportunity.getPlacementAdType() + " outcome=" + (decision == null ? "none" : decision), LogLevel.DEBUG);
        // The outcome is recorded on the opportunity even when it is null.
        opportunity.insertBackToBackInfo(decision, globalRevenue, config, das != null ? das.reportedName : null, das != null ? das.matchedTerm : null);
        // A ShowPlan.Chain is built only when ads survive. The score is the sanitized weight times
        // the chain revenue, so a sanitized weight of 0.5 and revenue of 0.8 give 0.4. The score
        // is computed even for outcomes without a chain.
        return new StrategyDecision(getNAME(), decision, globalRevenue, ads != null ? new ShowPlan.Chain(ads, config.getSecondsToSkip(), config.getForceCloseDelaySeconds()) : null, false, false, ConfigKt.sanitizeStrategyWeight(config.getWeight()) * globalRevenue);
    }

    @NotNull
    public final List<IWildFullScreenAd> getEligibleAdUnitsForBackToBack$core_release(@NotNull BackToBackConfig config, @NotNull List<? extends IWildFullScreenAd> ads) {
        config.getClass();
        ads.getClass();
        ArrayList result = new ArrayList();
        for (IWildFullScreenAd ad : ads) {
            WildAdInfo adInfo = ad.getAdInfo();
            if (adInfo != null && blockedTermFor(adInfo, config) == null) {
                result.add(ad);
            }
        }
        return result;
    }

    @Override
    @NotNull
    public AdStrategy getNAME() {
        return NAME;
    }

    @Override
    public void onConfigurationChanged(@NotNull WildAdsConfig adsConfig) {
        adsConfig.getClass();
        // Only later evaluations use the new config; placement settings are read afresh from it on
        // each call.
        this.adsConfig = adsConfig;
    }

    /**
     * Thresholds are strict, so a chain equal to the limit does not pass. Example: placement
     * revenue 1.0, fixed value 0.5 and percentage 0.2 give limits 1.5 and 1.2. A chain worth 1.4
     * passes PERCENTAGE but fails FIXED and PERCENTAGE_AND_FIXED.
     */
    public final boolean shouldBackToBack$core_release(@NotNull BackToBackConfig config, double placementAdRevenue, double revenueOfBackToBack) {
        boolean z;
        config.getClass();
        double fixed = placementAdRevenue + config.getFixedThresholdValue();
        double multiplierLimit = (config.getPercentageThresholdValue() + 1.0d) * placementAdRevenue;
        SwapThresholdType thresholdType = config.getThresholdType();
        switch (thresholdType) {
            case PERCENTAGE:
                z = revenueOfBackToBack > multiplierLimit;
                break;
            case FIXED:
                z = revenueOfBackToBack > fixed;
                break;
            case PERCENTAGE_AND_FIXED:
                z = revenueOfBackToBack > multiplierLimit && revenueOfBackToBack > fixed;
                break;
            default:
                // Any other threshold type is not a known branch.
                throw new NoWhenBranchMatchedException();
        }
        return z;
    }

    /** What decide found: the outcome, the chain's revenue, its ads when a chain is planned, and a block's names. */
    private static final class DecisionResult {
        final AdStrategyState state;
        final double revenue;
        final List ads;
        final String reportedName;
        final String matchedTerm;

        DecisionResult(AdStrategyState state, double revenue, List ads, String reportedName, String matchedTerm) {
            this.state = state;
            this.revenue = revenue;
            this.ads = ads;
            this.reportedName = reportedName;
            this.matchedTerm = matchedTerm;
        }
    }
}
