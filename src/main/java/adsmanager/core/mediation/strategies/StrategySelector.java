/*
 * Chooses one StrategyDecision for a full-screen ad opportunity and records why. select splits the
 * decisions into two groups. Non-authoritative ones go through selectByRevenue, which keeps the
 * successful ones and takes the highest score. applyRewardedPriorityOverBackToBack may then
 * replace a back-to-back winner with the swap decision. Authoritative ones are matched against
 * ENGINE_PRECEDENCE and, when found, override the scored winner. Along the way it writes back into
 * the AdOpportunityParams: the applied flags on the banner- and duration-adjusted reports, the
 * prefer-rewarded config, the back-to-back state and, through summarize, a DecisionSummary.
 */
package adsmanager.core.mediation.strategies;

import adsmanager.core.analytics.AdOpportunityParams;
import adsmanager.core.analytics.BannerAdjustedReport;
import adsmanager.core.analytics.DecisionSummary;
import adsmanager.core.analytics.DurationAdjustedReport;
import adsmanager.core.api.AdType;
import adsmanager.core.api.LogLevel;
import adsmanager.core.configuration.IFullScreenPlacementConfig;
import adsmanager.core.configuration.InterstitialPlacementConfig;
import adsmanager.core.configuration.PreferRewardedOverBackToBackConfig;
import adsmanager.core.configuration.SwapThresholdType;
import adsmanager.core.configuration.WildAdsConfig;
import adsmanager.core.mediation.IWildFullScreenAd;
import adsmanager.core.utils.WildLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class StrategySelector {
    @NotNull
    public static final StrategySelector INSTANCE = new StrategySelector();

    // Precedence among authoritative engine outcomes: DURATION_ADJUSTED wins over
    // BANNER_ADJUSTED. Authoritative decisions are kept out of the revenue scoring.
    @NotNull
    private static final List<AdStrategy> ENGINE_PRECEDENCE =
            ArraysKt.asList(new AdStrategy[]{AdStrategy.DURATION_ADJUSTED, AdStrategy.BANNER_ADJUSTED});

    private StrategySelector() {
        // singleton
    }

    /**
     * Returns the authoritative decision when one exists, otherwise the scored winner, otherwise
     * null when no non-authoritative decision is successful. The decisions list is walked twice.
     * An empty list yields null and sets both report flags to false.
     */
    @Nullable
    public final StrategyDecision select(@NotNull List<StrategyDecision> decisions, @NotNull AdOpportunityParams adOpportunity, @Nullable WildAdsConfig adsConfig) {
        // Authoritative decisions never compete on score, even when they carry a higher one.
        List<StrategyDecision> scoringCandidate = new ArrayList<>();
        for (StrategyDecision decision : decisions) {
            if (!decision.getAuthoritative()) {
                scoringCandidate.add(decision);
            }
        }
        StrategyDecision selectedStrategyDecision = selectByRevenue(scoringCandidate, adOpportunity, adsConfig);
        StrategyDecision authoritativeStrategyDecision = null;
        // The outer loop runs over precedence, not over decisions. A DURATION_ADJUSTED decision
        // anywhere in the list therefore beats a BANNER_ADJUSTED one that comes earlier.
        // Authoritative decisions of any other strategy are neither scored nor returned.
        for (AdStrategy target : ENGINE_PRECEDENCE) {
            for (StrategyDecision candidate : decisions) {
                if (candidate.getAuthoritative() && candidate.getStrategy() == target) {
                    authoritativeStrategyDecision = candidate;
                    break;
                }
            }
            if (authoritativeStrategyDecision != null) {
                break;
            }
        }
        // The legacy label describes the scored winner even when an authoritative decision will be
        // returned, so the summary can hold both side by side.
        ShowPlan scoringCandidatePlan = selectedStrategyDecision != null ? selectedStrategyDecision.getPlan() : null;
        List<IWildFullScreenAd> list = scoringCandidatePlan != null ? scoringCandidatePlan.getAds() : null;
        if (list == null) {
            list = CollectionsKt.emptyList();
        }
        String legacyDecision = decisionOf(list, adOpportunity.getPlacementAdType());
        BannerAdjustedReport bannerAdjustedOpportunity = adOpportunity.getBannerAdjusted();
        // Each report learns whether its own engine won. At most one of the two flags ends up
        // true, and both are false when the scored winner is used.
        if (bannerAdjustedOpportunity != null) {
            bannerAdjustedOpportunity.setApplied((authoritativeStrategyDecision != null ? authoritativeStrategyDecision.getStrategy() : null) == AdStrategy.BANNER_ADJUSTED);
        }
        DurationAdjustedReport durationAdjustedOpportunity = adOpportunity.getDurationAdjusted();
        if (durationAdjustedOpportunity != null) {
            durationAdjustedOpportunity.setApplied((authoritativeStrategyDecision != null ? authoritativeStrategyDecision.getStrategy() : null) == AdStrategy.DURATION_ADJUSTED);
        }
        summarize(adOpportunity, authoritativeStrategyDecision, selectedStrategyDecision, legacyDecision);
        return authoritativeStrategyDecision != null ? authoritativeStrategyDecision : selectedStrategyDecision;
    }

    /**
     * Builds the DecisionSummary from whichever source decided: the duration or banner report when
     * its engine won, otherwise the legacy label plus the network names of the planned ads.
     * Nothing is written when the opportunity has no selection snapshot. When an engine won but
     * its report is null, the summary is set to null.
     */
    private final void summarize(AdOpportunityParams adOpportunity, StrategyDecision authoritativeStrategyDecision, StrategyDecision selectedStrategyDecision, String legacyDecision) {
        SelectionSnapshot snapshot = adOpportunity.getSelectionSnapshot$core_release();
        if (snapshot == null) {
            return;
        }
        BannerAdjustedReport bannerAdjustedOpportunity = adOpportunity.getBannerAdjusted();
        DurationAdjustedReport durationAdjustedOpportunity = adOpportunity.getDurationAdjusted();
        AdStrategy authoritativeStrategy = authoritativeStrategyDecision != null ? authoritativeStrategyDecision.getStrategy() : null;
        DecisionSummary summary = null;
        if (authoritativeStrategy == AdStrategy.DURATION_ADJUSTED) {
            if (durationAdjustedOpportunity != null) {
                // Duration reasons get the "duration_adjusted_" prefix, while banner reasons are
                // used as they stand.
                summary = new DecisionSummary(durationAdjustedOpportunity.getDecision(), legacyDecision, "duration_adjusted_" + durationAdjustedOpportunity.getReason(), durationAdjustedOpportunity.getServedSlots());
            }
        } else if (authoritativeStrategy == AdStrategy.BANNER_ADJUSTED) {
            if (bannerAdjustedOpportunity != null) {
                summary = new DecisionSummary(bannerAdjustedOpportunity.getDecision(), legacyDecision, bannerAdjustedOpportunity.getReason(), bannerAdjustedOpportunity.getServedSlots());
            }
        } else {
            String legacyDecisionSummary;
            // Reason order: a rewarded placement with nothing to show reports no_fill first.
            // Otherwise an enabled banner-adjusted report whose basis is unusable reports
            // skip_no_banners. Everything else is legacy.
            if (adOpportunity.getPlacementAdType() == AdType.REWARDED && Intrinsics.areEqual(legacyDecision, "no_fill")) {
                legacyDecisionSummary = "no_fill";
            } else if (bannerAdjustedOpportunity != null && bannerAdjustedOpportunity.getEnabled() && !bannerAdjustedOpportunity.getBasisUsable()) {
                legacyDecisionSummary = "skip_no_banners";
            } else {
                legacyDecisionSummary = "legacy";
            }
            ShowPlan showPlan = selectedStrategyDecision != null ? selectedStrategyDecision.getPlan() : null;
            List<IWildFullScreenAd> ads = showPlan != null ? showPlan.getAds() : null;
            if (ads == null) {
                ads = CollectionsKt.emptyList();
            }
            List<String> networkNames = new ArrayList<>();
            // Ads the snapshot cannot name are dropped, so the list can be shorter than the plan.
            // An absent plan gives an empty list.
            for (IWildFullScreenAd ad : ads) {
                String tryResolveNetworkName = snapshot.nameOf(ad);
                if (tryResolveNetworkName != null) {
                    networkNames.add(tryResolveNetworkName);
                }
            }
            summary = new DecisionSummary(legacyDecision, legacyDecision, legacyDecisionSummary, networkNames);
        }
        adOpportunity.setDecisionSummary(summary);
    }

    /**
     * Maps the planned ads to a label: two or more ads give b2b, a single rewarded ad gives rv,
     * and any other single ad gives int. With no ads the placement type decides: no_fill for
     * rewarded, no_video otherwise.
     */
    private final String decisionOf(List<? extends IWildFullScreenAd> ads, AdType placementAdType) {
        if (ads.size() > 1) {
            return "b2b";
        }
        if (ads.size() == 1 && ((IWildFullScreenAd) CollectionsKt.last(ads)).getAdType() == AdType.REWARDED) {
            return "rv";
        }
        if (ads.size() == 1) {
            return "int";
        }
        return placementAdType == AdType.REWARDED ? "no_fill" : "no_video";
    }

    /**
     * Replaces a back-to-back winner with the swap decision only on interstitial placements whose
     * config is an InterstitialPlacementConfig with prefer-rewarded enabled. Every other path
     * returns the base decision unchanged. The list passed in holds only successful
     * non-authoritative decisions, so a failed swap decision is never picked here.
     */
    private final StrategyDecision applyRewardedPriorityOverBackToBack(AdOpportunityParams adOpportunity, WildAdsConfig adsConfig, List<StrategyDecision> fullScreenValidDecisions, StrategyDecision baseSelectedStrategyDecision) {
        if (adOpportunity.getPlacementAdType() != AdType.INTERSTITIAL || baseSelectedStrategyDecision.getStrategy() != AdStrategy.BACK_TO_BACK_ADS) {
            return baseSelectedStrategyDecision;
        }
        IFullScreenPlacementConfig fullscreenConfig = adsConfig != null ? adsConfig.getFullscreenSpecificConfig$core_release(adOpportunity.getPlacementId(), adOpportunity.getPlacementAdType()) : null;
        InterstitialPlacementConfig interstitialConfig = fullscreenConfig instanceof InterstitialPlacementConfig ? (InterstitialPlacementConfig) fullscreenConfig : null;
        if (interstitialConfig == null) {
            return baseSelectedStrategyDecision;
        }
        PreferRewardedOverBackToBackConfig preferRewardedOverBackToBackConfig = interstitialConfig.getPreferRewardedOverBackToBackConfig();
        if (!preferRewardedOverBackToBackConfig.getEnabled()) {
            return baseSelectedStrategyDecision;
        }
        // The config is recorded on the opportunity as soon as the feature is enabled, even when
        // no swap decision is found or the threshold is not met.
        adOpportunity.setPreferRewardedOverBackToBackConfig(preferRewardedOverBackToBackConfig);
        StrategyDecision swapStrategyDecision = null;
        for (StrategyDecision candidate : fullScreenValidDecisions) {
            if (candidate.getStrategy() == AdStrategy.SWAP_AD) {
                swapStrategyDecision = candidate;
                break;
            }
        }
        // This compares raw revenue, not score, so strategy weights play no part in this override.
        if (swapStrategyDecision == null || !shouldPreferRewarded(preferRewardedOverBackToBackConfig, swapStrategyDecision.getRevenue(), baseSelectedStrategyDecision.getRevenue())) {
            return baseSelectedStrategyDecision;
        }
        // Back-to-back won on score, but the rewarded-priority threshold keeps the swap decision.
        WildLogger.INSTANCE.log("[Show] rewarded priority kept the RV over back-to-back", LogLevel.DEBUG);
        adOpportunity.setBackToBackState(AdStrategyState.LOST_TO_RV_PRIORITY);
        return swapStrategyDecision;
    }

    /**
     * Keeps the rewarded swap unless back-to-back revenue reaches a threshold built on swap
     * revenue. Example: swap 2.0, percentage 0.25 and fixed 0.3 give thresholds of 2.5 and 2.3.
     * Back-to-back at 2.4 is below 2.5, so PERCENTAGE returns true. It is not below 2.3, so FIXED
     * returns false. PERCENTAGE_AND_FIXED returns true, because either threshold is enough.
     */
    public final boolean shouldPreferRewarded(@NotNull PreferRewardedOverBackToBackConfig preferRewardedConfig, double swapRevenue, double backToBackRevenue) {
        double fixedThreshold = preferRewardedConfig.getFixedThresholdValue() + swapRevenue;
        // The percentage value is a fraction added to one, so 0.25 means 25 percent above swap
        // revenue.
        double percentageThreshold = swapRevenue * (preferRewardedConfig.getPercentageThresholdValue() + 1);
        SwapThresholdType thresholdType = preferRewardedConfig.getThresholdType();
        switch (thresholdType) {
            case PERCENTAGE:
                return backToBackRevenue < percentageThreshold;
            case FIXED:
                return backToBackRevenue < fixedThreshold;
            case PERCENTAGE_AND_FIXED:
                return backToBackRevenue < percentageThreshold || backToBackRevenue < fixedThreshold;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Keeps only successful decisions, takes the one with the highest score, then hands it and the
     * successful list to the rewarded-priority check. Returns null when nothing is successful.
     */
    private final StrategyDecision selectByRevenue(List<StrategyDecision> listOfValidSlots, AdOpportunityParams adOpportunity, WildAdsConfig adsConfig) {
        StrategyDecision maxOrNull;
        List<StrategyDecision> successfulDecisions = new ArrayList<>();
        for (StrategyDecision decision : listOfValidSlots) {
            if (decision.isSuccessful()) {
                successfulDecisions.add(decision);
            }
        }
        Iterator<StrategyDecision> iterator = successfulDecisions.iterator();
        if (!iterator.hasNext()) {
            maxOrNull = null;
        } else {
            StrategyDecision maxElement = iterator.next();
            if (!iterator.hasNext()) {
                maxOrNull = maxElement;
            } else {
                double maxValue = maxElement.getScore();
                do {
                    StrategyDecision element = iterator.next();
                    double value = element.getScore();
                    // The strict comparison keeps the earliest decision on ties, so scores 3.0,
                    // 5.0, 5.0 select the second. Double.compare orders NaN above every number, so
                    // a NaN score wins once it is reached and then stays.
                    if (Double.compare(maxValue, value) < 0) {
                        maxElement = element;
                        maxValue = value;
                    }
                } while (iterator.hasNext());
                maxOrNull = maxElement;
            }
        }
        StrategyDecision baseSelectedStrategyDecision = maxOrNull;
        if (baseSelectedStrategyDecision == null) {
            return null;
        }
        return applyRewardedPriorityOverBackToBack(adOpportunity, adsConfig, successfulDecisions, baseSelectedStrategyDecision);
    }
}
