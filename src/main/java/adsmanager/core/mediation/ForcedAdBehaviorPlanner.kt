/*
 * Turns a debug forced-ad mode into one of three results: null when no forcing is requested,
 * Applied with a ready StrategyDecision that replaces the normal resolution, or Skipped with a
 * reason tag when the mode cannot apply. plan dispatches on the mode to one private builder per
 * mode. Each builder reads only the cached ad lists passed in, plus the already-selected decision
 * for display errors, and keeps no state between calls. Because builders return Skipped rather
 * than null, a null result can only mean NONE.
 */
package adsmanager.core.mediation

import adsmanager.core.api.AdType
import adsmanager.core.configuration.BackToBackConfig
import adsmanager.core.debug.ForcedAdBehavior
import adsmanager.core.mediation.strategies.AdStrategy
import adsmanager.core.mediation.strategies.AdStrategyState
import adsmanager.core.mediation.strategies.ShowPlan
import adsmanager.core.mediation.strategies.StrategyDecision

/**
 * Resolves the forced-ad debug flags into a concrete [StrategyDecision].
 *
 * Purely a decision-maker: it either hands back a ready [StrategyDecision] to use instead of the normal
 * resolution, or defers to the normal resolution – either because the mode is NONE or because it can't
 * apply (the reason is in the outcome).
 */
object ForcedAdBehaviorPlanner {

    const val FORCED_DISPLAY_ERROR_MESSAGE = "debug-forced display failure"

    /** What the forced-mode path decided to do for this show. */
    sealed interface Outcome {
        /** A decision to show with, instead of the normal strategy resolution. */
        data class Applied(val decision: StrategyDecision) : Outcome

        /** Forcing was skipped — show through the normal strategy instead. [reason] is a debug/correlation tag. */
        data class Skipped(val reason: String) : Outcome
    }

    /**
     * `null` when [behavior] is NONE — no forcing requested, so the caller keeps the normal resolved
     * decision. Otherwise the outcome the forced mode dictates for this show.
     */
    fun plan(
        behavior: ForcedAdBehavior,
        adType: AdType,
        selectedDecision: StrategyDecision?,
        cachedAdsForType: List<IWildFullScreenAd>,
        cachedAdsForOtherType: List<IWildFullScreenAd>,
        backToBackConfig: BackToBackConfig,
    ): Outcome? = when (behavior) {
        ForcedAdBehavior.NONE -> null
        ForcedAdBehavior.BACK_TO_BACK -> backToBack(
            cachedAdsForType = cachedAdsForType,
            cachedAdsForOtherType = cachedAdsForOtherType,
            config = backToBackConfig,
        )
        // Swap looks only at the other-type list, so same-type ads cannot make it apply.
        ForcedAdBehavior.AD_SWAP -> swap(cachedAdsForOtherType)
        // Display-error is the only mode that consults the normally selected decision.
        ForcedAdBehavior.DISPLAY_ERROR -> displayError(
            selectedDecision = selectedDecision,
            cachedAdsForType = cachedAdsForType,
            cachedAdsForOtherType = cachedAdsForOtherType,
        )
        ForcedAdBehavior.NOT_WORTH_SHOWING -> notWorthShowing(
            adType = adType,
            cachedAdsForType = cachedAdsForType,
            cachedAdsForOtherType = cachedAdsForOtherType,
        )
    }

    /**
     * Replays the cached ads back-to-back, ignoring the revenue threshold.
     *
     * Needs at least two ads or there is no "back-to-back" to show. Same-type ads come first, topped up
     * from the other ad type, up to the configured amount (at least two).
     */
    private fun backToBack(
        cachedAdsForType: List<IWildFullScreenAd>,
        cachedAdsForOtherType: List<IWildFullScreenAd>,
        config: BackToBackConfig,
    ): Outcome {
        // Same-type ads come first, in list order, then other-type ads, cut to adsAmount but never
        // below two. For example, three same-type and two other-type ads with adsAmount 4 give the
        // three same-type ads plus the first other-type ad. With adsAmount 0 or 1, up to two ads
        // are still taken.
        val combined = (cachedAdsForType + cachedAdsForOtherType)
            .take(config.adsAmount.coerceAtLeast(2))

        // The take limit is at least two, so this only triggers when fewer than two ads are cached
        // across both types.
        if (combined.size < 2) {
            return Outcome.Skipped(reason = "fewer_than_two_ads_cached")
        }

        // The threshold-met state is reported without comparing revenue to any threshold.
        // The revenue sums only the chained ads, so revenues of 0.5 and 0.3 give 0.8.
        return Outcome.Applied(
            StrategyDecision(
                strategy = AdStrategy.BACK_TO_BACK_ADS,
                state = AdStrategyState.BACK_TO_BACK_THRESHOLD_MET,
                revenue = combined.sumOf { ad -> ad.getRevenue() },
                plan = ShowPlan.Chain(
                    ads = combined,
                    secondsToSkip = config.secondsToSkip,
                    forceCloseDelaySeconds = config.forceCloseDelaySeconds,
                ),
            ),
        )
    }

    /**
     * Forces the ad to fail to render. Prefers the resolved decision's top ad, then falls back to the
     * cached same-type ad, then the other-type ad.
     */
    private fun displayError(
        selectedDecision: StrategyDecision?,
        cachedAdsForType: List<IWildFullScreenAd>,
        cachedAdsForOtherType: List<IWildFullScreenAd>,
    ): Outcome {
        // Only the first ad of the selected plan is used, even for a Chain plan. A decision with a
        // null plan or no ads falls through to the cached same-type ad, then the other-type ad.
        val ad = selectedDecision?.plan?.ads?.firstOrNull()
            ?: cachedAdsForType.firstOrNull()
            ?: cachedAdsForOtherType.firstOrNull()
            ?: return Outcome.Skipped(reason = "no_ad_cached")
        // Strategy and state are carried over from the selected decision when there is one;
        // otherwise the strategy is DEFAULT and the state is null. Revenue reflects only the
        // single ad, and that ad is wrapped in ForcedDisplayFailureAd.
        return Outcome.Applied(
            StrategyDecision(
                strategy = selectedDecision?.strategy ?: AdStrategy.DEFAULT,
                state = selectedDecision?.state,
                revenue = ad.getRevenue(),
                plan = ShowPlan.Single(
                    ForcedDisplayFailureAd(ad),
                ),
            ),
        )
    }

    /**
     * Forces the placement to "not worth showing": the ad is skipped with a banner fallback. Only applies
     * to interstitial placements and requires a cached ad.
     */
    private fun notWorthShowing(
        adType: AdType,
        cachedAdsForType: List<IWildFullScreenAd>,
        cachedAdsForOtherType: List<IWildFullScreenAd>,
    ): Outcome = when {
        // Full-screen supported only.
        adType != AdType.INTERSTITIAL -> Outcome.Skipped(reason = "interstitial_placements_only")

        // Need a cached ad of either type to signal "something worth showing".
        cachedAdsForType.isEmpty() && cachedAdsForOtherType.isEmpty() -> {
            Outcome.Skipped(reason = "no_ad_cached")
        }

        else -> Outcome.Applied(
            StrategyDecision(
                strategy = AdStrategy.BANNER_ADJUSTED,
                state = null,
                revenue = 0.0,
                plan = null,
                authoritative = true,
                withheld = true,
            ),
        )
    }

    /**
     * Shows the first other-type ad on its own. It skips when that list is empty, even if
     * same-type ads are cached.
     */
    private fun swap(cachedAdsForOtherType: List<IWildFullScreenAd>): Outcome {
        val ad = cachedAdsForOtherType.firstOrNull()
            ?: return Outcome.Skipped(reason = "no_other_type_ad_cached")
        // Swap-threshold-met is set unconditionally, and revenue is only this one ad's revenue.
        return Outcome.Applied(
            StrategyDecision(
                strategy = AdStrategy.SWAP_AD,
                state = AdStrategyState.SWAP_THRESHOLD_MET,
                revenue = ad.getRevenue(),
                plan = ShowPlan.Single(ad),
            ),
        )
    }
}
