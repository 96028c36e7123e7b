/*
 * Runs the show of a full-screen ad plan. A single ad is shown directly with a listener built
 * here, while a chain is handed to ChainShow once the underlay is open. The single-ad listener
 * turns SDK callbacks into analytics events, delegate calls and the caller's callbacks. Local
 * one-shot flags make sure the reward and the close are each reported once, whether they come from
 * the SDK or from a confirmed force close. The force-close controller is armed on display and
 * cancelled on close or on display failure. adsConfig is volatile, is replaced through
 * onConfigurationChanged, and is read at display time.
 */
package adsmanager.core.mediation

import adsmanager.core.adquality.IAdQualityMonitor
import adsmanager.core.adquality.NoOpAdQualityMonitor
import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.api.AdOpportunityData
import adsmanager.core.api.AdType
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.forceclose.ForceCloseController
import adsmanager.core.mediation.strategies.ShowPlan
import adsmanager.core.utils.WildLogger

import android.app.Activity
import android.content.Context

import tennis.ads.ChainShow

/**
 * determineFullscreenAdActivity supplies the activity used to arm the force-close controller and
 * to finish the ad screen on a confirmed close; by default it returns null.
 */
internal class FullScreenShowExecutor(
    private val context: Context,
    @Volatile internal var adsConfig: WildAdsConfig,
    val adsAnalytics: IAnalyticsReporter,
    val adsDelegate: IAdsDelegate?,
    val underlayController: IAdUnderlayController = AdUnderlayController(),
    val forceCloseController: ForceCloseController? = null,
    val determineFullscreenAdActivity: () -> Activity? = { null },
    val adQuality: IAdQualityMonitor = NoOpAdQualityMonitor.INSTANCE,
) {

    fun onConfigurationChanged(adsConfig: WildAdsConfig) {
        // Takes effect from the next display, because onAdDisplayed looks up the force-close
        // config each time.
        this.adsConfig = adsConfig
    }

    fun show(
        plan: ShowPlan,
        determineActivity: () -> Activity,
        params: AdOpportunityParams,
        onRewarded: ((AdOpportunityData) -> Unit)?,
        onClosed: ((AdOpportunityData) -> Unit)?,
        onDisplayed: (AdError?, AdOpportunityParams) -> Unit
    ) {
        when (plan) {
            is ShowPlan.Single -> showSingle(plan.ad, determineActivity, params, onRewarded, onClosed, onDisplayed)
            is ShowPlan.Chain -> {
                // The chain's ads are shown over the underlay, which is opened first.
                val chainShow = ChainShow(this, plan, determineActivity, params, onRewarded, onClosed, onDisplayed)
                // Set before the underlay opens, so the count is already in place when onReady
                // shows the first ad.
                params.totalAdsToBeShown = plan.ads.size
                // No ad of the chain is shown until onReady fires; onUserTimeout goes to the
                // chain's fallback instead.
                underlayController.open(
                    context = context,
                    secondsToSkip = plan.secondsToSkip,
                    onReady = { chainShow.showNextAd() },
                    onUserTimeout = { chainShow.onChainFallback() },
                )
            }
        }
    }

    private fun showSingle(
        ad: IWildFullScreenAd,
        determineActivity: () -> Activity,
        params: AdOpportunityParams,
        onRewarded: ((AdOpportunityData) -> Unit)?,
        onClosed: ((AdOpportunityData) -> Unit)?,
        onDisplayed: (AdError?, AdOpportunityParams) -> Unit
    ) {
        // Logged before ad.show is called, so the attempt comes before every callback event of
        // this show.
        adsAnalytics.viewAttempt(params.getAdsViewParams(ad.getAdInfo()))

        params.totalAdsToBeShown = 1

        // One-shot guards: the reward and the close are reported once each.
        var rewardGranted = false
        var closeAlreadyReported = false
        // True once the force-close overlay was armed for this show.
        var armedThisShow = false

        // Resolved once and reused for ad.show and for ad-quality monitoring, so both see the same
        // activity.
        val showActivity = determineActivity()

        ad.show(
            object : IWildFullScreenAdListener {
                override fun onAdLoaded(info: WildAdInfo) {
                    // Nothing to do here, placed here for completeness
                }

                override fun onAdClicked(info: WildAdInfo) {
                    adsAnalytics.viewClick(params, info)
                    adsDelegate?.adClicked(params.adOpportunityData)
                }

                override fun onAdImpressionPaid(info: WildAdInfo) {
                    adsAnalytics.viewStart(params, info)
                }

                override fun onAdClosed(info: WildAdInfo) = reportClose(info)

                private fun grantReward(info: WildAdInfo) {
                    if (!rewardGranted) {
                        // The flag is set before anything is reported, so a re-entrant call from
                        // the delegate or from onRewarded cannot grant a second time.
                        rewardGranted = true
                        // Capture the force-close summary before the reward is reported.
                        snapshotForceClose(params, armedThisShow)
                        adsAnalytics.viewReward(params, info)
                        adsDelegate?.adRewarded(params.adOpportunityData)
                        onRewarded?.invoke(params.adOpportunityData)
                    }
                }

                override fun onAdRewarded(info: WildAdInfo) {
                    // An SDK reward on a placement that is not rewarded grants nothing.
                    if (params.placementAdType == AdType.REWARDED) {
                        grantReward(info)
                    }
                }

                /**
                 * Shared path for the system-close callback and the force-close confirm. The first
                 * call reports the close and `opportunity success` and fires the delegate `adClosed`;
                 * a second call is a no-op.
                 */
                private fun reportClose(info: WildAdInfo) {
                    if (closeAlreadyReported) return
                    closeAlreadyReported = true
                    // A single show has exactly one ad, so the position is set to 1 before the
                    // close is reported.
                    params.currentAdPosition = 1

                    // The snapshot is taken before viewClose, so the close event carries the
                    // force-close summary, or null when the overlay was not armed.
                    snapshotForceClose(params, armedThisShow)
                    adsAnalytics.viewClose(params, info)
                    adsAnalytics.viewOpportunitySuccess(params)
                    adQuality.recordAdClosed(info.adUnitId, null)

                    // Rewarded slot filled by an interstitial: the close completes the ad, so the
                    // user still earns. The guard dedupes with onAdRewarded.
                    if (params.placementAdType == AdType.REWARDED &&
                        info.adType == AdType.INTERSTITIAL
                    ) {
                        grantReward(info)
                    }

                    adsDelegate?.adClosed(params.adOpportunityData)
                    onClosed?.invoke(params.adOpportunityData)
                    // The ad is gone — no need to keep the cooldown ticking.
                    forceCloseController?.cancel()
                }

                override fun onAdDisplayed(info: WildAdInfo, fullscreenOverlay: Boolean) {
                    // Recorded first, so displayedAdInfos and the opportunity data already include
                    // this ad for the events and delegate calls below.
                    params.recordAdImpression(info)

                    // An overlay display logs viewDisplay; otherwise it logs viewStart, the same
                    // event that onAdImpressionPaid sends.
                    if (fullscreenOverlay) {
                        adsAnalytics.viewDisplay(params, info)
                    } else {
                        adsAnalytics.viewStart(params, info)
                    }
                    adsDelegate?.adDisplayed(params.adOpportunityData)
                    adsDelegate?.adImpression(info, params.placementId)
                    adQuality.monitorFullScreenAd(info, params, showActivity, ad.displayedAd())
                    // The caller gets success, with a null error, before force close is set up.
                    onDisplayed(null, params)

                    // Give the user the force-close affordance where the placement allows it.
                    val controller = forceCloseController
                    if (controller != null) {
                        // The config is read on every display, so a change made through
                        // onConfigurationChanged applies to the next ad shown.
                        val cfg = adsConfig.getFullscreenSpecificConfig(params.placementId, params.placementAdType)
                        val eligible = cfg.isForceCloseAllowed(info.adNetwork)
                        // applyConfig runs even when the ad is not eligible, passing false
                        // together with the delay.
                        controller.applyConfig(eligible, cfg.forceCloseDelaySeconds)
                        if (eligible) {
                            // Set before arm, so snapshots taken later by grantReward or
                            // reportClose include the summary.
                            armedThisShow = true
                            controller.arm(
                                determineFullscreenAdActivity,
                                {
                                    if (params.placementAdType == AdType.REWARDED) {
                                        // The reward is granted before reportClose, so a confirmed
                                        // close on a rewarded slot reports the reward first; the
                                        // grant inside reportClose then hits the guard.
                                        grantReward(info)
                                    }
                                    reportClose(info)
                                    try {
                                        // Any exception from looking up or finishing the activity
                                        // is swallowed, so the close that was already reported
                                        // stands.
                                        determineFullscreenAdActivity()?.finish()
                                    } catch (_: Throwable) {
                                    }
                                },
                            )
                        }
                    }
                }

                override fun onAdDisplayFailed(e: AdError, info: WildAdInfo) {
                    // Drop the cooldown if it was already armed for this ad.
                    forceCloseController?.cancel()
                    adsAnalytics.viewFail(e, params, info)
                    // The failure goes to the caller as onDisplayed with the error; no close or
                    // opportunity-success event is sent.
                    onDisplayed(e, params)
                }

                override fun onCreativeBlocked(block: CreativeBlock, info: WildAdInfo?) {
                    when (block.stage) {
                        // Blocks at the load or cached stage are not handled by this listener.
                        CreativeBlockStage.LOAD, CreativeBlockStage.CACHED -> Unit
                        CreativeBlockStage.SHOW -> reportBlockedBeforeDisplay(block, ad, info, params)
                        CreativeBlockStage.DISPLAY -> {
                            // If the close was already reported, the late block is ignored.
                            if (closeAlreadyReported) return
                            reportCreativeBlock(block, ad, info, params)
                            // The ad was taken off screen: record the cause on the opportunity.
                            params.creativeClose = block.incident.cause
                            // A rewarded slot whose ad was displayed still grants the reward.
                            val firstDisplayed = params.displayedAdInfos.firstOrNull()
                            // Uses the block's info when it is present, otherwise the first
                            // displayed ad's info; for example, a null info after one display
                            // grants with that display's info.
                            if (params.placementAdType == AdType.REWARDED && firstDisplayed != null) {
                                grantReward(info ?: firstDisplayed)
                            }
                            WildLogger.log(
                                "[Show] appharbr closed the ad on screen cause=${block.incident.cause} " +
                                    "${showLogTypes(ad, info, params)} reward_granted=$rewardGranted",
                                LogLevel.INFO
                            )
                        }
                    }
                }
            },
            params.placementId,
            showActivity
        )

    }

    /** Reports a creative that was blocked before it was displayed. */
    internal fun reportBlockedBeforeDisplay(
        block: CreativeBlock,
        ad: IWildFullScreenAd,
        info: WildAdInfo?,
        params: AdOpportunityParams
    ) {
        reportCreativeBlock(block, ad, info, params)
        WildLogger.log(
            "[Show] ad blocked by appharbr before display " +
                "${showLogTypes(ad, info, params)} placement=${params.placementId}",
            LogLevel.INFO
        )
    }

    internal fun reportCreativeBlock(
        block: CreativeBlock,
        ad: IWildFullScreenAd,
        info: WildAdInfo?,
        params: AdOpportunityParams
    ) {
        // The requested ad unit comes from the ad's config, while displayedInfo may be null or may
        // describe the ad that was actually served.
        adsAnalytics.creativeBlocked(
            block = block,
            mediationId = params.mediationId,
            adFormat = ad.adType,
            requestedAdUnitId = ad.adUnitConfig.adUnitId,
            displayedInfo = info,
            params = params
        )
    }

    /** `ad_type=interstitial placement_ad_type=rewarded` for a slot filled by a different format. */
    internal fun showLogTypes(ad: IWildFullScreenAd, info: WildAdInfo?, params: AdOpportunityParams): String {
        // Falls back to the requested format when info is null; for example, an INTERSTITIAL shown
        // in a REWARDED slot logs both types, while matching types log ad_type alone.
        val shown = info?.reportedAdType ?: ad.adType
        val slot = params.placementAdType
        return if (shown == slot) "ad_type=$shown" else "ad_type=$shown placement_ad_type=$slot"
    }

    /**
     * Snapshots the force-close summary into the params, or clears it when the overlay
     * was not armed for this show.
     */
    private fun snapshotForceClose(params: AdOpportunityParams, armed: Boolean) {
        // Null when the overlay was not armed, so a show without force close never reports the
        // controller's summary.
        params.forceClose = if (armed) forceCloseController?.summary() else null
    }
}
