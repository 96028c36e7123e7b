/*
 * Adapts an ironSource bidding rewarded ad to the mediation RewardedAdapter contract. onLoad
 * checks that the activity is still reachable and that a payload exists, then requests the ad with
 * one shared Listener. When the load succeeds, the Listener stores the ad in rewardedAd, which
 * isReady, onShowed and onDestroy all read. The same Listener is attached to the ad only in
 * onShowed, so display events start flowing once show is called. It forwards each loader and ad
 * callback to loadListener, showListener or rewardListener, and onDestroy detaches it and drops
 * the ad.
 */
package com.drabenex.xmediator.mediation.ironsource.bidding

import android.app.Activity

import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.IronSourceLoadParams
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.rewarded.RewardedAd
import com.unity3d.ironsourceads.rewarded.RewardedAdListener
import com.unity3d.ironsourceads.rewarded.RewardedAdLoader
import com.unity3d.ironsourceads.rewarded.RewardedAdLoaderListener
import com.unity3d.ironsourceads.rewarded.RewardedAdRequest

import java.lang.ref.WeakReference

internal class IronSourceRewardedBiddingAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val loadParams: IronSourceLoadParams
) : RewardedAdapter() {

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    /**
     * Null until onRewardedAdLoaded fires, and set back to null by onDestroy.
     */
    private var rewardedAd: RewardedAd? = null

    /**
     * One instance serves as both the loader listener and the per-ad listener, so every callback
     * lands in the same place.
     */
    private val listener: Listener = Listener()

    /**
     * False when no ad has loaded yet or after onDestroy; otherwise the SDK's isReadyToShow
     * decides.
     */
    override fun isReady(): Boolean = rewardedAd?.isReadyToShow ?: false

    override fun onLoad() {
        XMediatorLogger.debug(Category.ironSource) { "Rewarded bidding adapter load() called" }
        // The activity is held weakly and may already be gone; in that case the load fails with
        // MISSING_ACTIVITY and no request is made.
        if (activityWeakReference.get() == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(adapterCode = "MISSING_ACTIVITY"))
            return
        }
        when (val payload = loadParams.payload) {
            // A null payload fails the load with MISSING_PAYLOAD without contacting the SDK.
            null -> loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(adapterCode = "MISSING_PAYLOAD"))
            else -> {
                val request = RewardedAdRequest.Builder(loadParams.instanceId, payload).build()
                RewardedAdLoader.loadAd(request, listener)
            }
        }
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.ironSource) { "Rewarded bidding adapter onShowed() called" }
        // The listener is attached just before show so that the shown, failed, clicked, dismissed
        // and reward events reach this adapter. With no loaded ad, both calls are skipped and no
        // show callback is sent.
        rewardedAd?.setListener(listener)
        rewardedAd?.show(activity)
    }

    override fun onDestroy() {
        // Detaching first stops a released ad from calling back into the adapter's listeners.
        rewardedAd?.setListener(null)
        rewardedAd = null
    }

    /**
     * It is declared inner so it can write the outer rewardedAd and read the outer listeners.
     */
    private inner class Listener : RewardedAdLoaderListener, RewardedAdListener {

        override fun onRewardedAdLoaded(rewardedAd: RewardedAd) {
            XMediatorLogger.info(Category.ironSource) { "onRewardedAdLoaded: ${rewardedAd.adInfo}" }
            // The ad is stored before loadListener is notified, so isReady and onShowed already
            // see it if the listener reacts at once.
            this@IronSourceRewardedBiddingAdapter.rewardedAd = rewardedAd
            loadListener?.onLoaded(AdapterLoadInfo(rewardedAd.adInfo.adId))
        }

        override fun onRewardedAdLoadFailed(error: IronSourceError) {
            XMediatorLogger.info(Category.ironSource) { "onRewardedAdLoadFailed: $error" }
            // The SDK's error code and message are copied unchanged into the request-failed error.
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    errorCode = error.errorCode,
                    message = error.errorMessage,
                )
            )
        }

        override fun onRewardedAdShown(rewardedAd: RewardedAd) {
            XMediatorLogger.debug(Category.ironSource) { "onRewardedAdShown: ${rewardedAd.adInfo}" }
            showListener?.onShowed()
        }

        override fun onRewardedAdFailedToShow(rewardedAd: RewardedAd, error: IronSourceError) {
            XMediatorLogger.warning(Category.ironSource) { "onRewardedAdFailedToShow: rewardedAd=${rewardedAd.adInfo}, $error" }
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(
                    error.errorCode,
                    error.errorMessage,
                )
            )
        }

        override fun onRewardedAdClicked(rewardedAd: RewardedAd) {
            XMediatorLogger.debug(Category.ironSource) { "onRewardedAdClicked: ${rewardedAd.adInfo}" }
            showListener?.onClicked()
        }

        override fun onRewardedAdDismissed(rewardedAd: RewardedAd) {
            XMediatorLogger.debug(Category.ironSource) { "onRewardedAdDismissed: ${rewardedAd.adInfo}" }
            showListener?.onDismissed()
        }

        override fun onUserEarnedReward(rewardedAd: RewardedAd) {
            XMediatorLogger.info(Category.ironSource) { "onUserEarnedReward: ${rewardedAd.adInfo}" }
            // The reward goes to rewardListener, not showListener.
            rewardListener?.onEarnReward()
        }
    }
}
