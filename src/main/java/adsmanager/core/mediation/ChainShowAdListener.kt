/*
 * Listens to one ad of a chain show and drives the chain forward from its callbacks, reading and
 * advancing the shared position in chainShow.params. A close advances the position, then either
 * shows the next ad or, after the last one, tears down the underlay and finishes the chain. A
 * display failure before anything was displayed hands off to the next ad. The first ad of the
 * chain to display reports the display to the delegate and the caller, and may arm force close for
 * the whole chain. Analytics, the delegate, the underlay and the force-close controller all come
 * from the executor.
 */
package adsmanager.core.mediation

import adsmanager.core.api.AdError
import adsmanager.core.api.AdNetwork
import adsmanager.core.api.LogLevel
import adsmanager.core.utils.WildLogger

import android.app.Activity

import tennis.ads.ChainShow

/**
 * Per-ad listener for a chain show. After an ad closes, the chain hands off to the next one or
 * finishes. A display failure before any ad of the chain was displayed is handed to the next ad,
 * if one remains.
 *
 * A hand-off abandons this ad's listener, but its SDK can still call back afterwards.
 * [isStale] guards against that.
 */
internal class ChainShowAdListener(
    private val chainShow: ChainShow,
    private val executor: FullScreenShowExecutor,
    private val shownFrom: Activity?,
    private val currentAd: IWildFullScreenAd
) : IWildFullScreenAdListener
{
    /** Set when this listener handed off to the next ad after a display failure. */
    private var handedOff = false
    // Checked at the top of every callback except onAdLoaded, onAdClicked and onAdRewarded, so
    // clicks are still reported by abandoned listeners.
    private fun isStale() = handedOff || chainShow.stale

    override fun onAdLoaded(info: WildAdInfo) {
        // Nothing to do here, placed here for completeness
    }

    override fun onAdClicked(info: WildAdInfo) {
        executor.adsAnalytics.viewClick(chainShow.params, info)
        executor.adsDelegate?.adClicked(chainShow.params.adOpportunityData)
    }

    override fun onAdImpressionPaid(info: WildAdInfo) {
        if (isStale()) return

        executor.adsAnalytics.viewStart(chainShow.params, info)
    }

    override fun onAdClosed(info: WildAdInfo) {
        if (isStale()) return

        // The position counts closed ads; it advances before prepareNextAd and before viewClose,
        // so the close is reported with the advanced position.
        chainShow.params.currentAdPosition++
        chainShow.prepareNextAd()

        executor.adsAnalytics.viewClose(chainShow.params, info)
        // This ad closed normally: clear any creative-close cause.
        chainShow.params.creativeClose = null
        executor.adQuality.recordAdClosed(info.adUnitId, null)
        // For example, with two ads: the first close gives 1, which is not 2, so the next ad is
        // shown; the second close gives 2 and ends the chain.
        if (chainShow.params.currentAdPosition == chainShow.chain.ads.size) {
            // The last ad of the chain closed: disarm the force close and end the chain.
            executor.forceCloseController?.cancel()
            // cancelFallbacks first so the timers can't also deliver a hand-off.
            executor.underlayController.cancelFallbacks()
            executor.underlayController.close()
            executor.underlayController.startCountdown()

            executor.adsAnalytics.viewOpportunitySuccess(chainShow.params)
            chainShow.finishChain(info)
        } else {
            // Position 1 at this point means the first ad has just closed.
            if (chainShow.params.currentAdPosition == 1) {
                executor.underlayController.scheduleFirstAdEndFallback()
            }
            // Ads still remain — keep the underlay up and hand off to the next ad.
            chainShow.showNextAd()
        }
    }

    // Reward callbacks from chain ads are ignored by this listener.
    override fun onAdRewarded(info: WildAdInfo) {
    }

    override fun onAdDisplayFailed(e: AdError, info: WildAdInfo) {
        if (isStale()) return

        // Drop the cooldown if it was already armed for this ad.
        executor.forceCloseController?.cancel()
        executor.adsAnalytics.viewFail(e, chainShow.params, info)
        // Read from displayedAdInfos, which onAdDisplayed fills through recordAdImpression.
        val neverShown = chainShow.params.displayedAdInfos.isEmpty()
        // Hand off to the next ad only when no ad has been displayed yet and one remains.
        if (neverShown && chainShow.params.currentAdPosition + 1 < chainShow.chain.ads.size) {
            // Makes this listener stale, so later callbacks from its SDK are dropped.
            handedOff = true
            chainShow.params.currentAdPosition++
            executor.underlayController.scheduleFirstAdEndFallback()
            chainShow.showNextAd()
            return
        }
        // Otherwise the chain ends here: as a failure if nothing was displayed, else as a success.
        executor.underlayController.cancelFallbacks()
        // Close the screen back to the app.
        executor.underlayController.close()
        // The underlay is closed and the countdown started in the same order as after the last ad
        // closes.
        executor.underlayController.startCountdown()

        // Nothing was displayed, so the chain reports the failure to the caller with the error.
        if (neverShown) chainShow.onDisplayed(e, chainShow.params)
        else {
            executor.adsAnalytics.viewOpportunitySuccess(chainShow.params)
            chainShow.finishChain(info)
        }
    }

    override fun onAdDisplayed(info: WildAdInfo, fullscreenOverlay: Boolean) {
        if (isStale()) return

        chainShow.params.recordAdImpression(info)
        if (fullscreenOverlay) executor.adsAnalytics.viewDisplay(chainShow.params, info)
        else executor.adsAnalytics.viewStart(chainShow.params, info)
        executor.adsDelegate?.adImpression(info, chainShow.params.placementId)
        executor.adQuality.monitorFullScreenAd(info, chainShow.params, shownFrom, currentAd.displayedAd())

        // Only the chain's first displayed ad reaches this branch, so adDisplayed and onDisplayed
        // fire once per chain.
        if (chainShow.params.displayedAdInfos.size == 1) {
            // The first ad of the chain displayed.
            executor.adsDelegate?.adDisplayed(chainShow.params.adOpportunityData)
            chainShow.onDisplayed(null, chainShow.params)

            // Give the user the force-close affordance over the chain when every ad allows it.
            val cc = chainShow.executor.forceCloseController
            if (cc != null) {
                val cfg = chainShow.executor.adsConfig.getFullscreenSpecificConfig(
                    chainShow.params.placementId,
                    chainShow.params.placementAdType
                )
                // An ad without info is checked as an unknown network.
                val eligible = chainShow.chain.ads.isNotEmpty() &&
                    chainShow.chain.ads.all {
                        cfg.isForceCloseAllowed(it.getAdInfo()?.adNetwork ?: AdNetwork.UNKNOWN)
                    }
                // Unlike a single show, the delay comes from the chain rather than from the
                // placement config.
                cc.applyConfig(eligible, chainShow.chain.forceCloseDelaySeconds)
                if (eligible) {
                    // Set before arm, so the chain knows the overlay was armed once a close is
                    // confirmed.
                    chainShow.forceCloseArmed = true
                    cc.arm(chainShow.executor.determineFullscreenAdActivity) {
                        chainShow.onForceClose(info)
                    }
                }
            }
        }
        // Runs when the ad at position 1 displays, whether it was reached through a close or
        // through a display-failure hand-off.
        if (chainShow.params.currentAdPosition == 1) {
            executor.underlayController.scheduleSecondAdStartFallback()
        }
    }

    override fun onCreativeBlocked(block: CreativeBlock, info: WildAdInfo?) {
        if (isStale()) return

        when (block.stage) {
            CreativeBlockStage.SHOW -> executor.reportBlockedBeforeDisplay(block, currentAd, info, chainShow.params)
            CreativeBlockStage.DISPLAY -> {
                // The ad was taken off screen: report it and record the cause on the opportunity.
                executor.reportCreativeBlock(block, currentAd, info, chainShow.params)
                // The cause stays on params until a later normal close clears it in onAdClosed.
                chainShow.params.creativeClose = block.incident.cause
                WildLogger.log(
                    "[Show] appharbr closed the ad on screen cause=${block.incident.cause} " +
                        "${executor.showLogTypes(currentAd, info, chainShow.params)} " +
                        "chain_position=${chainShow.params.currentAdPosition}",
                    LogLevel.INFO
                )
            }
            // Blocks at the load or cached stage are not handled here.
            CreativeBlockStage.LOAD, CreativeBlockStage.CACHED -> Unit
        }
    }
}
