/*
 * Connects a LevelPlay rewarded ad to the mediation core's RewardedAdapter contract. Its flow
 * matches the interstitial adapter, but it uses the rewarded-video ad unit for the price floor and
 * the "rewarded_video" format for impressions. onLoad logs its parameters, applies the floor and
 * APS slot data, then creates and loads the ad with the inner Listener attached. That Listener
 * forwards load, show, click, close and failure events to the core listeners, and it also forwards
 * the reward event to the reward listener. It also receives IronSource impression events and
 * passes on only those whose auction matches the one recorded on load. onDestroy unregisters the
 * impression listener and releases the ad.
 */
package com.drabenex.xmediator.mediation.levelplay.rewarded

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.aps.LevelPlayMediationAPS
import com.drabenex.xmediator.mediation.levelplay.debugCategory
import com.drabenex.xmediator.mediation.levelplay.getEcpm
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.setPriceFloorForAdType
import com.drabenex.xmediator.mediation.levelplay.toAdapterImpressionInfo
import com.drabenex.xmediator.mediation.levelplay.toExtrasMap
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener

internal class LevelPlayRewardedAdapter(
    private val loadParams: LevelPlayLoadParams,
) : RewardedAdapter(), ShowableFromAdSpace {

    /**
     * Holds the ad only between onLoad and onDestroy; a null value makes isReady false and showAd
     * a no-op.
     */
    private var rewarded: LevelPlayRewardedAd? = null
    /**
     * Updated on load and on info change; matched against each impression's auctionId.
     */
    private var auctionId: String? = null

    override fun isReady() = rewarded?.isAdReady() == true

    override fun onLoad() {
        // hashCode tells apart the log lines of separate adapter instances loading at the same
        // time.
        XMediatorLogger.info(debugCategory) { "#Rewarded ${hashCode()} called onLoad with params: $loadParams" }
        // The floor is set for the rewarded-video ad unit type, so the interstitial floor is left
        // unchanged.
        setPriceFloorForAdType(IronSource.AD_UNIT.REWARDED_VIDEO, loadParams.priceFloor)
        LevelPlayMediationAPS.setLevelPlayAPSNetworkDataFor(loadParams.apsSlotId)

        // setListener runs before loadAd, so Listener is in place when the load begins.
        rewarded = LevelPlayRewardedAd(loadParams.adUnitId).apply {
            setListener(listener)
        }.also {
            it.loadAd()
        }
        // Registered through the static IronSource API, so the callback also fires for impressions
        // of other ads and formats.
        IronSource.addImpressionDataListener(listener)
    }

    override fun onShowed(activity: Activity) {
        internalShow(activity)
    }

    override fun onShowed(activity: Activity, adSpace: String) {
        internalShow(activity, adSpace)
    }

    /**
     * Both onShowed overloads end here; a missing adSpace is passed to showAd as null.
     */
    private fun internalShow(activity: Activity, adSpace: String? = null) {
        rewarded?.showAd(activity, adSpace)
    }

    override fun onDestroy() {
        // Removing the impression listener before dropping the ad means no impression is forwarded
        // once the adapter is destroyed.
        IronSource.removeImpressionDataListener(listener)
        rewarded?.setListener(null)
        rewarded = null
    }

    /**
     * Initialized with the adapter, before onLoad can run; as an inner class it reads this
     * adapter's auctionId and listeners.
     */
    private val listener = Listener()

    private inner class Listener : LevelPlayRewardedAdListener, ImpressionDataListener {
        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            auctionId = adInfo.auctionId
            XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdLoaded: $adInfo" }
            // eCPM from the ad info goes to the core as extras, together with the serving
            // network's name.
            loadListener?.onLoaded(
                AdapterLoadInfo(
                    networkName = adInfo.adNetwork,
                    extras = adInfo.getEcpm().toExtrasMap(),
                )
            )
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdLoadFailed: $error" }
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(error.errorCode, error.errorMessage)
            )
        }

        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "#Rewarded onAdDisplayed: $adInfo" }
            showListener?.onShowed()
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "#Rewarded onAdClicked: $adInfo" }
            showListener?.onClicked()
        }

        override fun onAdClosed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "#Rewarded onAdClosed: $adInfo" }
            showListener?.onDismissed()
        }

        override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
            XMediatorLogger.warning(Category.levelPlay) { "#Rewarded onAdDisplayFailed: $error - $adInfo" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.errorCode, error.errorMessage))
        }

        override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
            // Keeps auctionId in step when the SDK reports new ad info, so impressions for the
            // updated auction still pass the filter.
            auctionId = adInfo.auctionId
            XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdInfoChanged: $adInfo" }
        }

        override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) {
            XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdRewarded: $reward - $adInfo" }
            // The reward amount and name are only logged; the core is told that a reward was
            // earned, without details.
            rewardListener?.onEarnReward()
        }

        override fun onImpressionSuccess(impressionData: ImpressionData) {
            // Example: with auctionId "R7", an impression with format "rewarded_video" and auction
            // "R7" is forwarded; one with format "interstitial", or with auction "R8", is ignored.
            if (impressionData.adFormat == "rewarded_video" && impressionData.auctionId == auctionId) {
                XMediatorLogger.info(Category.levelPlay) { "#Rewarded onAdImpression: $impressionData" }
                showListener?.onNetworkImpression(impressionData.toAdapterImpressionInfo())
            }
        }
    }
}
