/*
 * Picks which cached full-screen ads to show for an ad opportunity by weighing each ad's revenue
 * against a displaced cost derived from banner revenue. evaluate takes a SelectionSnapshot of
 * cache and banner state and turns its present slots into BannerAdjustedRule candidates. It builds
 * rule Settings from the placement config and the optional StoreReviewGuard, then asks the rule
 * for a plan. It records a BannerAdjustedReport and a CostAdjustedState on the opportunity and
 * returns a StrategyDecision. preview runs the same path without logging or the
 * disabled short-circuit and hands back only the report.
 */
package adsmanager.core.mediation.strategies;

import adsmanager.core.analytics.AdOpportunityParams;
import adsmanager.core.analytics.BannerAdjustedReport;
import adsmanager.core.analytics.BannerAdjustedSlot;
import adsmanager.core.api.AdType;
import adsmanager.core.api.LogLevel;
import adsmanager.core.configuration.BackToBackConfig;
import adsmanager.core.configuration.BannerAdjustedConfig;
import adsmanager.core.configuration.CostAdjustedConfig;
import adsmanager.core.configuration.IFullScreenPlacementConfig;
import adsmanager.core.configuration.InterstitialPlacementConfig;
import adsmanager.core.configuration.RewardedPlacementConfig;
import adsmanager.core.configuration.WildAdsConfig;
import adsmanager.core.internal.Clock;
import adsmanager.core.internal.SystemClock;
import adsmanager.core.mediation.IWildFullScreenAd;
import adsmanager.core.mediation.ImpressionSessionTracker;
import adsmanager.core.mediation.WildFullScreenAdCacheController;
import adsmanager.core.utils.WildLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class BannerAdjustedAdStrategy implements IFullScreenAdStrategy {
    /**
     * Replaced by onConfigurationChanged; evaluate reads it once into a local, so a single
     * decision never mixes two configs.
     */
    @NotNull
    private volatile WildAdsConfig adsConfig;
    @NotNull
    private final Clock clock;
    /**
     * These three suppliers are only forwarded to SelectionSnapshot, which derives the banner
     * basis and displaced costs from them.
     */
    @NotNull
    private final Function0<BannerBasis> bannerBasis;
    @NotNull
    private final Function0<List<Double>> bannerRevenues;
    @NotNull
    private final Function0<Double> secondsSinceLastBanner;
    @NotNull
    private final WildFullScreenAdCacheController interstitialCacheController;
    @NotNull
    private final WildFullScreenAdCacheController rewardedCacheController;
    /**
     * Null means no swap, downshift or back-to-back restriction is ever applied.
     */
    @Nullable
    private final StoreReviewGuard storeReviewGuard;
    @NotNull
    private final AdStrategy NAME;
    @Deprecated
    @NotNull
    public static final String PREVIEW_PLACEMENT = "";

    /** The system clock and the ImpressionSessionTracker's live banner values. */
    public BannerAdjustedAdStrategy(@NotNull WildAdsConfig adsConfig, @NotNull WildFullScreenAdCacheController interstitialCacheController, @NotNull WildFullScreenAdCacheController rewardedCacheController, @Nullable StoreReviewGuard storeReviewGuard) {
        this(adsConfig, interstitialCacheController, rewardedCacheController, storeReviewGuard, SystemClock.INSTANCE, BannerAdjustedAdStrategy::trackedBannerBasis, BannerAdjustedAdStrategy::trackedBannerRevenues, BannerAdjustedAdStrategy::trackedSecondsSinceLastBanner);
    }

    public BannerAdjustedAdStrategy(@NotNull WildAdsConfig adsConfig, @NotNull WildFullScreenAdCacheController interstitialCacheController, @NotNull WildFullScreenAdCacheController rewardedCacheController, @Nullable StoreReviewGuard storeReviewGuard, @NotNull Clock clock, @NotNull Function0<BannerBasis> bannerBasis, @NotNull Function0<List<Double>> bannerRevenues, @NotNull Function0<Double> secondsSinceLastBanner) {
        this.adsConfig = adsConfig;
        this.interstitialCacheController = interstitialCacheController;
        this.rewardedCacheController = rewardedCacheController;
        this.storeReviewGuard = storeReviewGuard;
        this.clock = clock;
        this.bannerBasis = bannerBasis;
        this.bannerRevenues = bannerRevenues;
        this.secondsSinceLastBanner = secondsSinceLastBanner;
        this.NAME = AdStrategy.BANNER_ADJUSTED;
    }

    private static final BannerBasis trackedBannerBasis() {
        return ImpressionSessionTracker.INSTANCE.bannerBasis();
    }

    private static final List<Double> trackedBannerRevenues() {
        return ImpressionSessionTracker.INSTANCE.bannerRevenues();
    }

    private static final Double trackedSecondsSinceLastBanner() {
        return ImpressionSessionTracker.INSTANCE.secondsSinceLastBanner();
    }

    /**
     * The public current* accessors expose the ImpressionSessionTracker singleton's live banner
     * values through the private tracked* helpers.
     */
    public static Double currentSecondsSinceLastBanner() {
        return trackedSecondsSinceLastBanner();
    }

    public static List<Double> currentBannerRevenues() {
        return trackedBannerRevenues();
    }

    public static BannerBasis currentBannerBasis() {
        return trackedBannerBasis();
    }

    /**
     * Precedence matters: an unusable basis wins over everything, then several served ads mean
     * back-to-back, and zero served is split by floor, empty cache or nothing allowed; for example
     * a usable basis with nothing served and reason FLOORED_ALL yields WITHHELD_BY_FLOOR even when
     * the cache was empty.
     */
    private final CostAdjustedState state(boolean basisUsable, BannerAdjustedRule.Plan plan, List<SelectionSnapshot.Slot> served, boolean cacheEmpty) {
        if (!basisUsable) {
            return CostAdjustedState.NO_BANNER_BASIS;
        }
        if (served.size() > 1) {
            return CostAdjustedState.BACK_TO_BACK;
        }
        if (served.size() != 1) {
            return plan.getReason() == BannerAdjustedRule.Reason.FLOORED_ALL ? CostAdjustedState.WITHHELD_BY_FLOOR : cacheEmpty ? CostAdjustedState.NO_CACHED_AD : CostAdjustedState.NO_ALLOWED_AD;
        }
        if (((SelectionSnapshot.Slot) CollectionsKt.first(served)).getAdType() == AdType.REWARDED) {
            return CostAdjustedState.REWARDED;
        }
        return CostAdjustedState.INTERSTITIAL;
    }

    /**
     * Returns null for a gate the rule never evaluated, so the report can tell "not checked" apart
     * from "failed".
     */
    private final Boolean toReported(BannerAdjustedRule.Gate gate) {
        if (gate.getEvaluated()) {
            return Boolean.valueOf(gate.getPassed());
        }
        return null;
    }

    /**
     * Tells whether the plan served something other than the highest-revenue viable candidate of
     * adType. Returns null when the basis is unusable, when nothing of that type was served
     * (negative index), or when fewer than two candidates share the type. Example: interstitials
     * at 0 (revenue 2.0) and 2 (revenue 3.0), both viable, served index 0 gives max index 2, so
     * true.
     */
    private final Boolean reorderFlipped(List<BannerAdjustedRule.Candidate> list, AdType adType, int servedIndex, boolean basisUsable) {
        if (!basisUsable || servedIndex < 0) {
            return null;
        }
        int sameType = 0;
        for (BannerAdjustedRule.Candidate candidate : list) {
            // Counts candidates of this type; the negative check throws through CollectionsKt if
            // the counter wraps.
            if (candidate.getAdType() == adType && (sameType = sameType + 1) < 0) {
                CollectionsKt.throwCountOverflow();
            }
        }
        if (sameType < 2) {
            return null;
        }
        Iterable indices = CollectionsKt.getIndices(list);
        boolean flipped = false;
        List<Integer> viableIndices = new ArrayList<>();
        for (Object element : indices) {
            int index = ((Number) element).intValue();
            if (list.get(index).getAdType() == adType && list.get(index).getViable()) {
                viableIndices.add(index);
            }
        }
        // Highest-revenue viable candidate of this type; the first one wins on ties
        Integer maxIndex = null;
        Iterator<Integer> it = viableIndices.iterator();
        if (it.hasNext()) {
            maxIndex = it.next();
            double maxRevenue = list.get(maxIndex.intValue()).getRevenue();
            while (it.hasNext()) {
                Integer next = it.next();
                double revenue = list.get(next.intValue()).getRevenue();
                if (Double.compare(maxRevenue, revenue) < 0) {
                    maxIndex = next;
                    maxRevenue = revenue;
                }
            }
        }
        // With no viable candidate of this type maxIndex stays null, which is also reported as
        // flipped.
        if (maxIndex == null || maxIndex.intValue() != servedIndex) {
            flipped = true;
        }
        return Boolean.valueOf(flipped);
    }

    /**
     * When asPreview is true the disabled check and the debug log are skipped. Otherwise the
     * report and state are written on every path except the disabled early return.
     */
    private final StrategyDecision evaluate(final AdOpportunityParams opportunity, final boolean asPreview) {
        WildAdsConfig ads = this.adsConfig;
        CostAdjustedConfig costAdjustedConfig = ads.getCostAdjustedConfig();
        BannerAdjustedConfig keys = costAdjustedConfig.getBannerAdjustedConfig();
        double displacementThreshold = costAdjustedConfig.getResolvedBannerDisplacementPercentageThreshold();
        // In the disabled case only the state is set; no report is attached to the opportunity.
        if (!keys.isEvaluated() && !asPreview) {
            opportunity.setBannerAdjustedState(CostAdjustedState.DISABLED);
            AdStrategy strategyNAME = getNAME();
            return new StrategyDecision(strategyNAME, null, 0.0d, null);
        }
        AdType placementType = opportunity.getPlacementAdType();
        boolean rewarded = placementType == AdType.REWARDED;
        // The casts below rely on this config matching placementType, otherwise they throw
        // ClassCastException.
        final IFullScreenPlacementConfig placement = ads.getFullscreenSpecificConfig$core_release(opportunity.getPlacementId(), placementType);
        final BackToBackConfig backToBack = placement.getBackToBackConfig();
        final SelectionSnapshot snapshot = SelectionSnapshot.Companion.of$core_release(opportunity, ads, this.interstitialCacheController, this.rewardedCacheController, this.clock, this.bannerBasis, this.bannerRevenues, this.secondsSinceLastBanner);
        BannerBasis basis = snapshot.getBasis();
        List<SelectionSnapshot.Slot> present = snapshot.getPresent();
        // One candidate per present slot in the same order, so plan indices are positions in
        // present and candidates alike; viability comes from the slot not being barred, the last
        // flag from it not being chain-blocked.
        List<BannerAdjustedRule.Candidate> candidates = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(present, 10));
        for (SelectionSnapshot.Slot slot : present) {
            candidates.add(new BannerAdjustedRule.Candidate(slot.getAdType(), slot.getRevenue(), slot.getDisplacedCost(), !slot.getBarred(), !slot.getChainBlocked()));
        }
        StoreReviewGuard guard = this.storeReviewGuard;
        // blockSwap restricts interstitial-to-rewarded moves, blockDownshift
        // rewarded-to-interstitial ones, and blockB2b turns back-to-back off regardless of config.
        boolean blockSwap = guard != null && guard.blocksSwapFromIntToRv$core_release();
        boolean blockDownshift = guard != null && guard.blocksSwapFromRvToInt$core_release();
        boolean blockB2b = guard != null && guard.blocksBackToBackAds$core_release();
        boolean backToBackAllowed = backToBack.getEnabled() && !blockB2b;
        BannerAdjustedRule.Settings settings;
        if (rewarded) {
            RewardedPlacementConfig rewardedPlacement = (RewardedPlacementConfig) placement;
            // Rewarded placements fill only the downshift-side flags: allowed unless the guard
            // blocks it, with the interstitial option also needing the swap config or
            // fallback-to-interstitial enabled; rewarded ads in a chain need allowRewardedAds.
            settings = new BannerAdjustedRule.Settings(displacementThreshold, keys.getSwapMultiplier(), keys.getBackToBackMultiplier(), false, false, false, backToBackAllowed, backToBackAllowed && backToBack.getAllowRewardedAds(), !blockDownshift, !blockDownshift && (rewardedPlacement.getAdTypeSwapConfig().getEnabled() || rewardedPlacement.getEnableFallbackToInterstitial()), backToBack.getAdsAmount());
        } else {
            InterstitialPlacementConfig interstitialPlacement = (InterstitialPlacementConfig) placement;
            // Rewarded fallback only counts when no interstitial is present
            boolean fallbackToRewarded = false;
            if (interstitialPlacement.getEnableFallbackToRewarded()) {
                fallbackToRewarded = true;
                for (SelectionSnapshot.Slot slot : present) {
                    if (slot.getAdType() == AdType.INTERSTITIAL) {
                        fallbackToRewarded = false;
                        break;
                    }
                }
            }
            // Interstitial placements allow a move to rewarded only if the guard permits it and
            // either the swap config or the rewarded fallback applies; a chain containing rewarded
            // ads also needs allowRewardedAds and no swap block.
            settings = new BannerAdjustedRule.Settings(displacementThreshold, keys.getSwapMultiplier(), keys.getBackToBackMultiplier(), !blockSwap && (interstitialPlacement.getAdTypeSwapConfig().getEnabled() || fallbackToRewarded), backToBackAllowed, backToBackAllowed && backToBack.getAllowRewardedAds() && !blockSwap, false, false, true, true, backToBack.getAdsAmount());
        }
        // With an unusable basis the rule is skipped and a default Plan is used; later reads of
        // its indices are gated on basis.getUsable().
        BannerAdjustedRule.Plan plan = basis.getUsable() ? rewarded ? BannerAdjustedRule.INSTANCE.decideRewarded(candidates, settings) : BannerAdjustedRule.INSTANCE.decideInterstitial(candidates, settings) : new BannerAdjustedRule.Plan();
        // When the feature is evaluated but not enabled, the report is still built and stored, yet
        // the returned decision carries no show plan.
        boolean applied = keys.getEnabled() && basis.getUsable();
        Iterable<Integer> serveIndices = plan.getServe();
        List<SelectionSnapshot.Slot> served = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(serveIndices, 10));
        for (Integer index : serveIndices) {
            served.add(present.get(index.intValue()));
        }
        boolean enabledFlag = keys.getEnabled();
        boolean usableFlag = basis.getUsable();
        // More than one served gives "b2b", a single rewarded "rv", a single interstitial "int";
        // nothing served gives "no_fill" on rewarded placements and "no_video" on interstitial
        // ones.
        String decision = served.size() > 1 ? "b2b" : (served.size() != 1 || ((SelectionSnapshot.Slot) CollectionsKt.first(served)).getAdType() != AdType.REWARDED) ? served.size() == 1 ? "int" : rewarded ? "no_fill" : "no_video" : "rv";
        String reason = plan.getReason() != null ? plan.getReason().getToken() : null;
        List<String> servedNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(served, 10));
        for (SelectionSnapshot.Slot slot : served) {
            servedNames.add(slot.getName());
        }
        Integer interstitial = plan.getInterstitial();
        // A negative plan index means that type was not chosen; a chosen one is reported as the
        // slot's own index, not its position in present.
        if (!basis.getUsable() || interstitial.intValue() < 0) {
            interstitial = null;
        }
        Integer interstitialIndex = interstitial != null ? Integer.valueOf(present.get(interstitial.intValue()).getIndex()) : null;
        Integer rewardedServe = plan.getRewarded();
        if (!basis.getUsable() || rewardedServe.intValue() < 0) {
            rewardedServe = null;
        }
        Integer rewardedIndex = rewardedServe != null ? Integer.valueOf(present.get(rewardedServe.intValue()).getIndex()) : null;
        Boolean interstitialFlipped = reorderFlipped(candidates, AdType.INTERSTITIAL, plan.getInterstitial(), basis.getUsable());
        Boolean rewardedFlipped = reorderFlipped(candidates, AdType.REWARDED, plan.getRewarded(), basis.getUsable());
        Boolean swapGate = toReported(plan.getSwapGate());
        Boolean backToBackGate = toReported(plan.getBackToBackGate());
        double swapMultiplier = keys.getSwapMultiplier();
        double backToBackMultiplier = keys.getBackToBackMultiplier();
        Iterable<SelectionSnapshot.Slot> snapshotSlots = snapshot.getSlots();
        List<BannerAdjustedSlot> slots = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(snapshotSlots, 10));
        // Every snapshot slot is reported, including absent ones; indexOf links a present slot
        // back to its candidate. Duration fields appear only for present slots, value only with a
        // candidate and usable basis, and clearsFloor only on interstitial placements, where a
        // non-viable candidate always reports false.
        for (SelectionSnapshot.Slot slot : snapshotSlots) {
            int indexInPresent = present.indexOf(slot);
            BannerAdjustedRule.Candidate candidate = indexInPresent >= 0 ? candidates.get(indexInPresent) : null;
            Double presentSeconds = slot.getDuration().getSeconds();
            Double seconds = slot.getPresent() ? presentSeconds : null;
            Boolean presentFromTable = slot.getDuration().getFromTable();
            Boolean fromTable = slot.getPresent() ? presentFromTable : null;
            Double value = candidate != null && basis.getUsable() ? candidate.getValue() : null;
            Boolean clearsFloor;
            if (candidate != null && basis.getUsable() && !rewarded) {
                clearsFloor = candidate.getViable() && BannerAdjustedRule.INSTANCE.clearsFloor(candidate.getRevenue(), candidate.getDisplacedCost(), displacementThreshold);
            } else {
                clearsFloor = null;
            }
            slots.add(new BannerAdjustedSlot(slot.getAdType(), slot.getIndex(), slot.getPresent(), slot.getAd(), seconds, fromTable, value, clearsFloor, slot.getBarred(), slot.getCacheAgeSeconds()));
        }
        BannerAdjustedReport report = new BannerAdjustedReport(enabledFlag, applied, rewarded, usableFlag, decision, reason, servedNames, interstitialIndex, rewardedIndex, interstitialFlipped, rewardedFlipped, swapGate, backToBackGate, swapMultiplier, backToBackMultiplier, slots);
        opportunity.setBannerAdjusted(report);
        opportunity.setBannerAdjustedState(state(basis.getUsable(), plan, served, present.isEmpty()));
        // Preview runs stay silent so inspecting the report does not spam the debug log.
        if (!asPreview) {
            String reportedReason = report.getReason();
            WildLogger.INSTANCE.log("[Show] banner adjusted decided placement_ad_type=" + placementType + " applied=" + applied + " decision=" + report.getDecision() + " reason=" + (reportedReason == null ? "none" : reportedReason), LogLevel.DEBUG);
        }
        // Not applied: the report and state above are already recorded, but the caller gets an
        // empty decision.
        if (!applied) {
            AdStrategy strategyNAME2 = getNAME();
            return new StrategyDecision(strategyNAME2, null, 0.0d, null);
        }
        // Served slots whose ad is null are dropped, so a planned chain can shrink to one ad or
        // none.
        List<IWildFullScreenAd> adsToShow = new ArrayList<>();
        for (SelectionSnapshot.Slot slot : served) {
            IWildFullScreenAd ad = slot.getAd();
            if (ad != null) {
                adsToShow.add(ad);
            }
        }
        ShowPlan showPlan = null;
        // No ads leave the plan null; one ad shows alone; two or more form a Chain timed by the
        // back-to-back skip and force-close settings.
        switch (adsToShow.size()) {
            case 0:
                break;
            case 1:
                showPlan = new ShowPlan.Single((IWildFullScreenAd) CollectionsKt.first(adsToShow));
                break;
            default:
                showPlan = new ShowPlan.Chain(adsToShow, backToBack.getSecondsToSkip(), backToBack.getForceCloseDelaySeconds());
                break;
        }
        AdStrategy strategyName = getNAME();
        // Expected revenue covers only ads actually shown; for example ads worth 0.4 and 0.25 give
        // 0.65.
        double revenueSum = 0.0d;
        for (IWildFullScreenAd ad : adsToShow) {
            revenueSum += ad.getRevenue();
        }
        // Lets the caller see that an empty plan came from every candidate failing the floor.
        boolean flooredAll = plan.getReason() == BannerAdjustedRule.Reason.FLOORED_ALL;
        return new StrategyDecision(strategyName, null, revenueSum, showPlan, true, flooredAll);
    }

    @Override
    @NotNull
    public StrategyDecision evaluateStrategy(@NotNull AdOpportunityParams opportunity) {
        return evaluate(opportunity, false);
    }

    @Override
    @NotNull
    public AdStrategy getNAME() {
        return this.NAME;
    }

    @Override
    public void onConfigurationChanged(@NotNull WildAdsConfig newAdsConfig) {
        // Only later evaluations see the new config; one in progress keeps the copy it read.
        this.adsConfig = newAdsConfig;
    }

    @Nullable
    public final BannerAdjustedReport preview(@NotNull AdType placementType) {
        // A throwaway opportunity with a fresh request id stands in for a real show; evaluate
        // writes the report onto it, which is then returned.
        UUID requestId = UUID.randomUUID();
        AdOpportunityParams previewOpportunity = new AdOpportunityParams("", placementType, requestId, this.adsConfig.getMediation());
        evaluate(previewOpportunity, true);
        return previewOpportunity.getBannerAdjusted();
    }
}
