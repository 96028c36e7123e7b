/*
 * Evaluates the duration-adjusted rule for a full-screen placement. It works from an immutable
 * snapshot of cached ads and banner state, taken under one config read. Candidate indices returned
 * by the rule are mapped back to snapshot slots and used for three things: the report, the
 * opportunity state, and, if the strategy is active, a single or chained show plan. A preview path
 * runs the same evaluation on a throwaway opportunity, which exposes the report without showing
 * anything. Banner inputs arrive as injected suppliers so they can be replaced.
 */
package adsmanager.core.mediation.strategies;

import adsmanager.core.analytics.AdOpportunityParams;
import adsmanager.core.analytics.DurationAdjustedReport;
import adsmanager.core.api.AdType;
import adsmanager.core.api.LogLevel;
import adsmanager.core.configuration.BackToBackConfig;
import adsmanager.core.configuration.CostAdjustedConfig;
import adsmanager.core.configuration.DurationAdjustedConfig;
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
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

/**
 * Duration-adjusted strategy.
 * <p>
 * Builds a {@link SelectionSnapshot} over cached inventory, runs {@link DurationAdjustedRule},
 * maps the {@link DurationAdjustedRule.Plan} to a {@link ShowPlan}, and writes the
 * report into the runtime {@link AdOpportunityParams}.
 * <p>
 * The strategy only ACTS when {@code durationAdjustedConfig.enabled} (and
 * {@code enabledForRewardedPlacement} for rewarded); otherwise, as long as the config is
 * evaluated, the decision is still computed and written to the report, but no ad is planned.
 * </p>
 * <p>
 * Banner state is sourced from {@link ImpressionSessionTracker} by default.
 * </p>
 */
public final class DurationAdjustedAdStrategy implements IFullScreenAdStrategy {

    /**
     * Placement id given to the scratch opportunity that preview builds.
     */
    @Deprecated
    @NotNull
    public static final String PREVIEW_PLACEMENT = "";

    @NotNull
    private final AdStrategy NAME = AdStrategy.DURATION_ADJUSTED;

    /**
     * Volatile, so that onConfigurationChanged on another thread is visible. evaluate reads it
     * once per call.
     */
    @NotNull
    private volatile WildAdsConfig adsConfig;

    @NotNull
    private final WildFullScreenAdCacheController interstitialCacheController;

    @NotNull
    private final WildFullScreenAdCacheController rewardedCacheController;

    /**
     * When this is null, nothing is blocked by store-review rules. See toggles.
     */
    @Nullable
    private final StoreReviewGuard storeReviewGuard;

    @NotNull
    private final Clock clock;

    /**
     * Supplier of banner inputs, handed straight to SelectionSnapshot along with the two suppliers
     * below.
     */
    @NotNull
    private final Function0<BannerBasis> bannerBasis;

    @NotNull
    private final Function0<List<Double>> bannerRevenues;

    @NotNull
    private final Function0<Double> secondsSinceLastBanner;

    /** The system clock and the ImpressionSessionTracker's live banner values. */
    public DurationAdjustedAdStrategy(@NotNull WildAdsConfig adsConfig,
                                      @NotNull WildFullScreenAdCacheController interstitialCacheController,
                                      @NotNull WildFullScreenAdCacheController rewardedCacheController,
                                      @Nullable StoreReviewGuard storeReviewGuard) {
        this(adsConfig, interstitialCacheController, rewardedCacheController, storeReviewGuard,
            SystemClock.INSTANCE,
            DurationAdjustedAdStrategy::loadBannerBasis,
            DurationAdjustedAdStrategy::loadBannerRevenues,
            DurationAdjustedAdStrategy::loadSecondsSinceLastBanner);
    }

    public DurationAdjustedAdStrategy(@NotNull WildAdsConfig adsConfig,
                                      @NotNull WildFullScreenAdCacheController interstitialCacheController,
                                      @NotNull WildFullScreenAdCacheController rewardedCacheController,
                                      @Nullable StoreReviewGuard storeReviewGuard,
                                      @NotNull Clock clock,
                                      @NotNull Function0<BannerBasis> bannerBasis,
                                      @NotNull Function0<List<Double>> bannerRevenues,
                                      @NotNull Function0<Double> secondsSinceLastBanner) {
        this.adsConfig = adsConfig;
        this.interstitialCacheController = interstitialCacheController;
        this.rewardedCacheController = rewardedCacheController;
        this.storeReviewGuard = storeReviewGuard;
        this.clock = clock;
        this.bannerBasis = bannerBasis;
        this.bannerRevenues = bannerRevenues;
        this.secondsSinceLastBanner = secondsSinceLastBanner;
    }

    /**
     * Default suppliers. Each one reads the shared ImpressionSessionTracker singleton at the
     * moment it is called.
     */
    private static BannerBasis loadBannerBasis() {
        return ImpressionSessionTracker.INSTANCE.bannerBasis();
    }

    private static List<Double> loadBannerRevenues() {
        return ImpressionSessionTracker.INSTANCE.bannerRevenues();
    }

    private static Double loadSecondsSinceLastBanner() {
        return ImpressionSessionTracker.INSTANCE.secondsSinceLastBanner();
    }

    @NotNull
    @Override
    public StrategyDecision evaluateStrategy(@NotNull AdOpportunityParams adOpportunity) {
        // The normal path honours the evaluated flag and logs its decision.
        return evaluate(adOpportunity, /* previewMode = */ false);
    }

    @Nullable
    public final DurationAdjustedReport preview(@NotNull AdType adType) {
        // Builds a scratch opportunity with a fresh random id and the current mediation config, so
        // the caller's real opportunities are never touched. Any show plan is discarded, and only
        // the report written during evaluate is returned.
        AdOpportunityParams scratch = new AdOpportunityParams(
            PREVIEW_PLACEMENT,
            adType,
            Objects.requireNonNull(UUID.randomUUID()),
            this.adsConfig.getMediation());
        // Preview mode bypasses the evaluated check and skips logging. The report therefore
        // appears even when the config disables evaluation.
        evaluate(scratch, /* previewMode = */ true);
        return scratch.getDurationAdjusted();
    }

    private StrategyDecision evaluate(AdOpportunityParams adOpportunity, boolean previewMode) {
        // The volatile field is read once into a local, so one evaluation never mixes two configs
        // if a change arrives partway through.
        WildAdsConfig config = this.adsConfig;
        CostAdjustedConfig cost = config.getCostAdjustedConfig();
        DurationAdjustedConfig da = cost.getDurationAdjustedConfig();
        boolean evaluated = da.isEvaluated();
        // When evaluation is off, outside preview, only the DISABLED state is recorded. No
        // snapshot, report or plan is produced.
        if (!evaluated && !previewMode) {
            adOpportunity.setDurationAdjustedState(CostAdjustedState.DISABLED);
            return new StrategyDecision(getNAME(), null, 0.0, null);
        }

        AdType placementType = adOpportunity.getPlacementAdType();
        boolean isRewarded = placementType == AdType.REWARDED;
        // This config is later cast in toggles to RewardedPlacementConfig or
        // InterstitialPlacementConfig according to isRewarded. The type it returns must therefore
        // match the placement's ad type.
        IFullScreenPlacementConfig placement = config.getFullscreenSpecificConfig$core_release(adOpportunity.getPlacementId(), placementType);

        SelectionSnapshot snapshot = SelectionSnapshot.Companion.of$core_release(
            adOpportunity, config,
            this.interstitialCacheController,
            this.rewardedCacheController,
            this.clock,
            this.bannerBasis,
            this.bannerRevenues,
            this.secondsSinceLastBanner);
        List<SelectionSnapshot.Slot> present = snapshot.getPresent();
        // Which swaps and chains the rule may consider, derived from the placement config, the
        // store-review guard and which ad types are present.
        DurationAdjustedRule.Toggles toggles = toggles(placement, isRewarded, present);
        DurationAdjustedRule.Params params = new DurationAdjustedRule.Params(
            da.getResolvedExponentialHalfLifeSeconds$core_release(),
            da.getResolvedDecayShape$core_release(),
            da.getResolvedHyperbolicHalfLifeSeconds$core_release(),
            da.getResolvedBackToBackExtraAdTimePenaltySeconds$core_release(),
            cost.getResolvedBannerDisplacementPercentageThreshold(),
            placement.getBackToBackConfig().getAdsAmount());

        // Candidates are built in the same order as present. Every index the rule returns (serve,
        // champion, bundle ads, verdicts) is therefore read back with present.get(i).
        List<DurationAdjustedRule.Candidate> candidates = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(present, 10));
        for (SelectionSnapshot.Slot slot : present) {
            candidates.add(new DurationAdjustedRule.Candidate(
                slot.getAdType() == AdType.REWARDED,
                slot.getRevenue(),
                slot.getDuration().getSeconds(),
                slot.getDisplacedCost(),
                slot.getBarred(),
                slot.getChainBlocked()));
        }
        DurationAdjustedRule rule = DurationAdjustedRule.INSTANCE;
        final DurationAdjustedRule.Plan plan = rule.decide(candidates, isRewarded, toggles, params);
        List<Integer> serve = plan.getServe();
        List<SelectionSnapshot.Slot> serveSlots = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(serve, 10));
        // Serve indices become slots. An index outside present would throw here.
        for (Number idx : serve) {
            int index = idx.intValue();
            serveSlots.add(present.get(index));
        }

        // Activity is separate from evaluation. For example, a rewarded placement with enabled
        // true but enabledForRewardedPlacement false is evaluated and reported, but returns no
        // plan.
        final boolean active = da.getEnabled()
            && (!isRewarded || da.getEnabledForRewardedPlacement());

        List<String> servedNames = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(serveSlots, 10));
        for (SelectionSnapshot.Slot slot : serveSlots) {
            servedNames.add(slot.getName());
        }
        Number champion = plan.getChampion();
        // The champion is optional. Without one, the report carries a null name.
        String championName = champion != null ? present.get(champion.intValue()).getName() : null;
        DurationAdjustedRule.Chain bundle = plan.getBundle();
        Double bundleScore = bundle != null ? Double.valueOf(bundle.getScore()) : null;
        List<Integer> bundleAds = bundle != null ? bundle.getAds() : null;
        List bundleAdNames;
        // Without a bundle, the report gets an empty list for the bundle ad names.
        if (bundleAds != null) {
            List<String> names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(bundleAds, 10));
            for (Number idx : bundleAds) {
                names.add(present.get(idx.intValue()).getName());
            }
            bundleAdNames = names;
        } else {
            bundleAdNames = CollectionsKt.emptyList();
        }
        BackToBackConfig reportChainConfig = placement.getBackToBackConfig();
        // Unlike toggles, this reporting flag ignores the store-review guard and reflects only the
        // placement's back-to-back config.
        boolean rewardedChainsAllowed = reportChainConfig.getEnabled() && reportChainConfig.getAllowRewardedAds();
        List<DurationAdjustedReport.Slot> reportSlots = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(present, 10));
        int slotIndex = 0;
        // Assumes the plan holds one verdict for each present slot, at the same position.
        // slotIndex walks both lists in step.
        for (SelectionSnapshot.Slot slot : present) {
            DurationAdjustedRule.Verdict verdict = (DurationAdjustedRule.Verdict) plan.getVerdicts().get(slotIndex);
            reportSlots.add(new DurationAdjustedReport.Slot(slot.getName(),
                verdict.getScore(),
                ((DurationAdjustedRule.Verdict) plan.getVerdicts().get(slotIndex)).getEligible()));
            slotIndex++;
        }

        DurationAdjustedReport report = new DurationAdjustedReport(
            da.getEnabled(), active,
            toggles.getSwap(), toggles.getIntInt(), toggles.getIntRv(), toggles.getRvRv(),
            decisionToken(serveSlots, isRewarded),
            plan.getReason().getToken(),
            servedNames,
            championName,
            bundleScore,
            bundleAdNames,
            plan.getChainsEvaluated(),
            rewardedChainsAllowed,
            params.getExponentialHalfLifeSeconds(),
            params.getDecayShape().getToken(),
            params.getHyperbolicHalfLifeSeconds(),
            params.getBackToBackExtraAdTimePenaltySeconds(),
            da.getAnyParamClamped$core_release() || cost.getBannerDisplacementPercentageThresholdClamped(),
            reportSlots);
        // The report and state are written before the active check, so inactive and preview runs
        // still record what the rule would have done.
        adOpportunity.setDurationAdjusted(report);
        adOpportunity.setDurationAdjustedState(state(plan.getReason(), serveSlots));

        if (!previewMode) {
            WildLogger.INSTANCE.log("[Show] duration adjusted decided "
                + "placement_ad_type=" + placementType
                + " applied=" + active
                + " decision=" + report.getDecision()
                + " reason=" + report.getReason(), LogLevel.DEBUG);
        }

        // When inactive, this returns the same empty decision shape as the disabled path, with no
        // plan and no revenue.
        if (!active) {
            return new StrategyDecision(getNAME(), null, 0.0, null);
        }

        // Slots without a loaded ad are dropped. If two slots are served and one has a null ad,
        // the plan collapses to a Single of the other.
        List<IWildFullScreenAd> ads = new ArrayList<>();
        for (SelectionSnapshot.Slot slot : serveSlots) {
            IWildFullScreenAd ad = slot.getAd();
            if (ad != null) {
                ads.add(ad);
            }
        }
        BackToBackConfig chainConfig = placement.getBackToBackConfig();
        final ShowPlan showPlan;
        int adsSize = ads.size();
        if (adsSize == 0) {
            showPlan = null;
        } else if (adsSize == 1) {
            showPlan = new ShowPlan.Single((IWildFullScreenAd) CollectionsKt.first(ads));
        } else {
            // Two or more ads form a chain timed by the placement's back-to-back skip and
            // force-close settings.
            showPlan = new ShowPlan.Chain(ads, chainConfig.getSecondsToSkip(), chainConfig.getForceCloseDelaySeconds());
        }
        AdStrategy strategyName = getNAME();
        // Revenue is the sum over the ads actually placed in the plan, not over every served slot.
        double totalRevenue = 0.0;
        for (IWildFullScreenAd ad : ads) {
            totalRevenue = ad.getRevenue() + totalRevenue;
        }
        double revenue = totalRevenue;
        // Withheld by floor is flagged from the rule's reason, independent of whether a plan
        // exists.
        boolean withheldByFloor = plan.getReason() == DurationAdjustedRule.Reason.FLOOR;
        return new StrategyDecision(strategyName, null, revenue, showPlan, true, withheldByFloor);
    }

    /** The compact outcome token for the served slots. */
    private String decisionToken(java.util.List<SelectionSnapshot.Slot> served, boolean isRewarded) {
        // Examples of the tokens: two served slots give b2b, one rewarded slot gives rv, one
        // interstitial gives int. With none served, a rewarded placement gives no_fill and an
        // interstitial placement gives no_video.
        if (served.size() > 1) return "b2b";
        if (served.size() == 1 && ((SelectionSnapshot.Slot) CollectionsKt.first(served)).getAdType() == AdType.REWARDED) return "rv";
        if (served.size() == 1) return "int";
        return isRewarded ? "no_fill" : "no_video";
    }

    private CostAdjustedState state(DurationAdjustedRule.Reason reason,
                                    List<SelectionSnapshot.Slot> serveSlots) {
        // Served slots decide the state first. The rule's reason is consulted only when nothing
        // was served, with FLOOR and EMPTY_CACHE mapped specially and every other reason giving
        // NO_ALLOWED_AD.
        if (serveSlots.size() > 1) {
            return CostAdjustedState.BACK_TO_BACK;
        }
        if (serveSlots.size() == 1) {
            boolean isRewarded = ((SelectionSnapshot.Slot) CollectionsKt.first(serveSlots)).getAdType() == AdType.REWARDED;
            return isRewarded ? CostAdjustedState.REWARDED : CostAdjustedState.INTERSTITIAL;
        }
        if (reason == DurationAdjustedRule.Reason.FLOOR) {
            return CostAdjustedState.WITHHELD_BY_FLOOR;
        }
        if (reason == DurationAdjustedRule.Reason.EMPTY_CACHE) {
            return CostAdjustedState.NO_CACHED_AD;
        }
        return CostAdjustedState.NO_ALLOWED_AD;
    }

    private DurationAdjustedRule.Toggles toggles(IFullScreenPlacementConfig placement,
                                                 boolean isRewarded,
                                                 List<SelectionSnapshot.Slot> present) {
        BackToBackConfig b2b = placement.getBackToBackConfig();
        StoreReviewGuard guard = this.storeReviewGuard;
        // A null guard blocks nothing. Otherwise chaining needs both an unblocking guard and
        // back-to-back enabled on the placement.
        boolean b2bConfigurable = (guard == null || !guard.blocksBackToBackAds$core_release()) && b2b.getEnabled();
        boolean rewardedB2B = b2bConfigurable && b2b.getAllowRewardedAds();
        if (isRewarded) {
            RewardedPlacementConfig rewardedConfig = (RewardedPlacementConfig) placement;
            StoreReviewGuard swapGuard = this.storeReviewGuard;
            boolean swapBlocked = swapGuard != null && swapGuard.blocksSwapFromRvToInt$core_release();
            // Swap is allowed when the swap config is on, or when fallback is on and no rewarded
            // slot is cached. A guard that blocks the rewarded-to-interstitial swap overrides
            // both.
            boolean swap = !swapBlocked && (rewardedConfig.getAdTypeSwapConfig().getEnabled()
                    || (rewardedConfig.getEnableFallbackToInterstitial() && present
                    .stream().noneMatch((s) -> s.getAdType() == AdType.REWARDED)));
            // Arguments are in the order swap, intInt, intRv, rvRv. On a rewarded placement, a
            // blocked swap also removes the chains that include interstitials, while rewarded-only
            // chains depend solely on rewardedB2B.
            return new DurationAdjustedRule.Toggles(swap, b2bConfigurable && !swapBlocked, rewardedB2B && !swapBlocked, rewardedB2B);
        }
        InterstitialPlacementConfig interstitialConfig = (InterstitialPlacementConfig) placement;
        StoreReviewGuard swapGuard = this.storeReviewGuard;
        // The interstitial placement checks the opposite swap direction on the guard.
        boolean swapBlocked = swapGuard != null && swapGuard.blocksSwapFromIntToRv$core_release();
        boolean swap = !swapBlocked && (interstitialConfig.getAdTypeSwapConfig().getEnabled()
                || (interstitialConfig.getEnableFallbackToRewarded() && present
                .stream().noneMatch((s) -> s.getAdType() == AdType.INTERSTITIAL)));
        // On an interstitial placement, plain interstitial chains ignore the swap block, but any
        // chain with a rewarded ad requires the interstitial-to-rewarded swap to be unblocked.
        return new DurationAdjustedRule.Toggles(swap, b2bConfigurable, rewardedB2B && !swapBlocked, rewardedB2B && !swapBlocked);
    }

    @NotNull
    @Override
    public AdStrategy getNAME() {
        return this.NAME;
    }

    @Override
    public void onConfigurationChanged(@NotNull WildAdsConfig newConfig) {
        // Takes effect from the next evaluate call, which reads the field once.
        this.adsConfig = newConfig;
    }
}
