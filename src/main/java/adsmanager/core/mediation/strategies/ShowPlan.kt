/*
 * Describes what to present as plain data: either one ad or a chain with skip and force-close
 * timings.
 */
package adsmanager.core.mediation.strategies

import adsmanager.core.mediation.IWildFullScreenAd

/** What to present, as data. A strategy builds a plan, either a [Single] ad or a [Chain]. */
sealed interface ShowPlan {
    /**
     * Gives every plan one list view, so callers can iterate ads without checking the plan's kind.
     */
    val ads: List<IWildFullScreenAd>

    /** One ad. */
    data class Single(val ad: IWildFullScreenAd) : ShowPlan {
        // Builds a new one-element list on each read.
        override val ads: List<IWildFullScreenAd> get() = listOf(ad)
    }

    /** A chain of ads, with [secondsToSkip] and a [forceCloseDelaySeconds] delay. */
    data class Chain(
        override val ads: List<IWildFullScreenAd>,
        val secondsToSkip: Int,
        val forceCloseDelaySeconds: Int,
    ) : ShowPlan
}
