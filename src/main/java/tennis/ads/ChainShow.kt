package tennis.ads

import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.mediation.ChainShowAdListener
import adsmanager.core.mediation.FullScreenShowExecutor
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.strategies.ShowPlan
import android.app.Activity

/**
 * Drives a chain show over the underlay: shows the ad at the current position with its own
 * [ChainShowAdListener], and ends the chain once, after its last ad, on a confirmed force close
 * or when the user leaves the underlay. A chain grants a rewarded placement's reward once, at its
 * end; after the end, [stale] makes late callbacks of its ads go unheard.
 */
internal class ChainShow(
    val executor: FullScreenShowExecutor,
    val chain: ShowPlan.Chain,
    private val determineActivity: () -> Activity,
    val params: AdOpportunityParams,
    private val onRewarded: ((AdOpportunityData) -> Unit)?,
    private val onClosed: ((AdOpportunityData) -> Unit)?,
    val onDisplayed: (AdError?, AdOpportunityParams) -> Unit,
) {
    @Volatile
    var stale = false
        private set

    /** Set when force close was armed over this chain, so closes carry its summary. */
    var forceCloseArmed = false

    /** An ad closed: the next one awaits its impression, and the close carries the force-close summary. */
    fun prepareNextAd() {
        params.awaitNextAdImpression()
        params.forceClose = if (forceCloseArmed) executor.forceCloseController?.summary() else null
    }

    /** Shows the ad at the current position over the underlay. */
    fun showNextAd() {
        if (stale) return
        val ad = chain.ads.getOrNull(params.currentAdPosition) ?: return
        val activity = determineActivity()
        executor.adsAnalytics.viewAttempt(params.getAdsViewParams(ad.getAdInfo()))
        ad.show(ChainShowAdListener(this, executor, activity, ad), params.placementId, activity)
    }

    /** The chain ended with [info] as its last ad: the reward, then the close reach the caller. */
    fun finishChain(info: WildAdInfo) {
        if (stale) return
        stale = true
        if (params.placementAdType == AdType.REWARDED) {
            executor.adsAnalytics.viewReward(params, info)
            executor.adsDelegate?.adRewarded(params.adOpportunityData)
            onRewarded?.invoke(params.adOpportunityData)
        }
        executor.adsDelegate?.adClosed(params.adOpportunityData)
        onClosed?.invoke(params.adOpportunityData)
    }

    /** The user confirmed the force close during the chain: the ad on screen and the chain end. */
    fun onForceClose(info: WildAdInfo) {
        if (stale) return
        params.currentAdPosition++
        prepareNextAd()
        endOnUnderlay()
        executor.adsAnalytics.viewClose(params, info)
        executor.adsAnalytics.viewOpportunitySuccess(params)
        finishChain(info)
        try {
            executor.determineFullscreenAdActivity()?.finish()
        } catch (_: Throwable) {
        }
    }

    /** The user left the underlay before the chain ended. */
    fun onChainFallback() {
        if (stale) return
        endOnUnderlay()
        val last = params.displayedAdInfos.lastOrNull()
        if (last == null) {
            stale = true
            onDisplayed(AdError.AdPresentationFailed("chain ended before any ad was displayed"), params)
        } else {
            executor.adsAnalytics.viewOpportunitySuccess(params)
            finishChain(last)
        }
    }

    private fun endOnUnderlay() {
        executor.forceCloseController?.cancel()
        executor.underlayController.cancelFallbacks()
        executor.underlayController.close()
    }
}
