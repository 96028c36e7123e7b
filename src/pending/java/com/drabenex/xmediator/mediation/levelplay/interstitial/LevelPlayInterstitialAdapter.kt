/*
 * Connects a LevelPlay interstitial ad to the mediation core's InterstitialAdapter contract.
 * onLoad sets the interstitial price floor and APS slot data, creates the ad for the configured ad
 * unit and starts loading it. The inner Listener then turns SDK load, display, click, close and
 * failure callbacks into calls on the core's load and show listeners. The same Listener is also
 * registered as an IronSource impression listener, and the auctionId captured on load lets it keep
 * only impressions of this ad. onDestroy removes both registrations.
 */
package com.drabenex.xmediator.mediation.levelplay.interstitial

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.aps.LevelPlayMediationAPS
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
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener

internal class LevelPlayInterstitialAdapter(
    private val loadParams: LevelPlayLoadParams,
) : InterstitialAdapter(), ShowableFromAdSpace {

    /**
     * Null before onLoad and after onDestroy; in both cases isReady is false and showing does
     * nothing.
     */
    private var interstitial: LevelPlayInterstitialAd? = null
    /**
     * Auction of the current ad, set by onAdLoaded and onAdInfoChanged; it is the key that ties
     * impression events to this adapter.
     */
    private var auctionId: String? = null

    override fun isReady() = interstitial?.isAdReady() == true

    override fun onLoad() {
        // The floor and APS data are applied before the ad object is created, so both are in place
        // when loadAd is called.
        setPriceFloorForAdType(IronSource.AD_UNIT.INTERSTITIAL, loadParams.priceFloor)
        LevelPlayMediationAPS.setLevelPlayAPSNetworkDataFor(loadParams.apsSlotId)

        // The listener is attached in apply before loadAd runs in also, so Listener is in place
        // when loading starts.
        interstitial = LevelPlayInterstitialAd(loadParams.adUnitId).apply {
            setListener(listener)
        }.also {
            it.loadAd()
        }
        // The impression listener is registered through the static IronSource API rather than on
        // this ad, so it also receives impressions of other ads; onImpressionSuccess filters them.
        IronSource.addImpressionDataListener(listener)
    }

    override fun onShowed(activity: Activity) {
        internalShow(activity)
    }

    override fun onShowed(activity: Activity, adSpace: String) {
        internalShow(activity, adSpace)
    }

    /**
     * adSpace is null when the caller gave none, so both onShowed overloads end in the same showAd
     * call.
     */
    private fun internalShow(activity: Activity, adSpace: String? = null) {
        interstitial?.showAd(activity, adSpace)
    }

    /**
     * Unregisters the impression listener first so no later impression reaches this adapter, then
     * detaches the ad listener and drops the ad.
     */
    override fun onDestroy() {
        IronSource.removeImpressionDataListener(listener)
        interstitial?.setListener(null)
        interstitial = null
    }

    /**
     * Initialized with the instance before any method can run, so onLoad and onDestroy register
     * and remove the same object.
     */
    private val listener = Listener()

    private inner class Listener : LevelPlayInterstitialAdListener, ImpressionDataListener {
        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            auctionId = adInfo.auctionId
            XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdLoaded: $adInfo" }
            // The eCPM from the ad info is passed on as extras, together with the network that
            // served the ad.
            loadListener?.onLoaded(
                AdapterLoadInfo(
                    networkName = adInfo.adNetwork,
                    extras = adInfo.getEcpm().toExtrasMap(),
                )
            )
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdLoadFailed: $error" }
            // The SDK error code and message are passed on unchanged inside RequestFailed.
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(error.errorCode, error.errorMessage)
            )
        }

        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Interstitial onAdDisplayed: $adInfo" }
            showListener?.onShowed()
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Interstitial onAdClicked: $adInfo" }
            showListener?.onClicked()
        }

        override fun onAdClosed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Interstitial onAdClosed: $adInfo" }
            showListener?.onDismissed()
        }

        override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
            XMediatorLogger.warning(Category.levelPlay) { "~Interstitial onAdDisplayFailed: $error - $adInfo" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.errorCode, error.errorMessage))
        }

        override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
            // A new ad info can carry a different auction, so the id is refreshed to keep later
            // impressions matching.
            auctionId = adInfo.auctionId
            XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdInfoChanged: $adInfo" }
        }

        override fun onImpressionSuccess(impressionData: ImpressionData) {
            // Example: with auctionId "A1", an impression with format "interstitial" and auction
            // "A1" is forwarded, while one with format "rewarded_video" or auction "B2" is
            // dropped.
            if (impressionData.adFormat == "interstitial" && impressionData.auctionId == auctionId) {
                XMediatorLogger.info(Category.levelPlay) { "~Interstitial onAdImpression: $impressionData" }
                showListener?.onNetworkImpression(impressionData.toAdapterImpressionInfo())
            }
        }
    }
}
