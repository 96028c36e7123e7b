/*
 * Loads and shows a bidding interstitial through the ironSource ads SDK for the mediation layer.
 * onLoad() checks the activity and the bid payload, then passes a request to InterstitialAdLoader.
 * The inner Listener stores the returned ad and reports success or failure to loadListener.
 * onShowed() attaches the same Listener to that ad and shows it on the given activity. After that,
 * shown, failed-to-show, click and dismissal events flow to showListener.
 */
package com.drabenex.xmediator.mediation.ironsource.bidding

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.IronSourceLoadParams
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.interstitial.InterstitialAd
import com.unity3d.ironsourceads.interstitial.InterstitialAdListener
import com.unity3d.ironsourceads.interstitial.InterstitialAdLoader
import com.unity3d.ironsourceads.interstitial.InterstitialAdLoaderListener
import com.unity3d.ironsourceads.interstitial.InterstitialAdRequest
import java.lang.ref.WeakReference

internal class IronSourceInterstitialBiddingAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val loadParams: IronSourceLoadParams,
) : InterstitialAdapter() {

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null

    private var interstitialAd: InterstitialAd? = null
    private val listener = Listener()

    /**
     * Returns false until a load has succeeded, and again after onDestroy clears the ad. Otherwise
     * it defers to the SDK's own readiness check.
     */
    override fun isReady(): Boolean {
        return interstitialAd?.isReadyToShow() ?: false
    }

    override fun onLoad() {
        XMediatorLogger.debug(Category.ironSource) { "Interstitial bidding adapter load() called" }

        // Only the activity's presence is checked here. Unlike the banner request, this request is
        // built without it, and display uses the activity passed to onShowed.
        if (activityWeakReference.get() == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(adapterCode = "MISSING_ACTIVITY"))
            return
        }
        val payload = loadParams.payload
        // A missing bid payload fails the load with MISSING_PAYLOAD before any SDK call is made.
        if (payload == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(adapterCode = "MISSING_PAYLOAD"))
            return
        }

        val request = InterstitialAdRequest.Builder(
            loadParams.instanceId,
            payload,
        ).build()
        InterstitialAdLoader.loadAd(request, listener)
    }

    /**
     * The ad listener is attached just before show, so show-time events pass through Listener. If
     * no ad has loaded, both calls are skipped and neither a show event nor an error is reported.
     */
    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.ironSource) { "Interstitial bidding adapter onShowed() called" }
        interstitialAd?.setListener(listener)
        interstitialAd?.show(activity)
    }

    /**
     * Detaching the listener stops further SDK callbacks from reaching showListener. Dropping the
     * reference makes isReady() return false.
     */
    override fun onDestroy() {
        interstitialAd?.setListener(null)
        interstitialAd = null
    }

    private inner class Listener : InterstitialAdLoaderListener, InterstitialAdListener {
        override fun onInterstitialAdLoaded(interstitialAd: InterstitialAd) {
            XMediatorLogger.info(Category.ironSource) { "onInterstitialAdLoaded: ${interstitialAd.adInfo}" }
            // The outer field needs the qualifier because this parameter of the same name shadows
            // it.
            this@IronSourceInterstitialBiddingAdapter.interstitialAd = interstitialAd
            loadListener?.onLoaded(AdapterLoadInfo(interstitialAd.adInfo.adId))
        }

        override fun onInterstitialAdLoadFailed(error: IronSourceError) {
            XMediatorLogger.info(Category.ironSource) { "onInterstitialAdLoadFailed: $error" }
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    errorCode = error.errorCode,
                    errorMessage = error.errorMessage,
                )
            )
        }

        override fun onInterstitialAdShown(interstitialAd: InterstitialAd) {
            XMediatorLogger.debug(Category.ironSource) { "onInterstitialAdShown: ${interstitialAd.adInfo}" }
            showListener?.onShowed()
        }

        /**
         * The SDK's error code and message are passed positionally into ShowFailed. The warning
         * log keeps the ad info alongside the error.
         */
        override fun onInterstitialAdFailedToShow(interstitialAd: InterstitialAd, error: IronSourceError) {
            XMediatorLogger.warning(Category.ironSource) { "onInterstitialAdFailedToShow: interstitialAd=${interstitialAd.adInfo}, $error" }
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(
                    error.errorCode,
                    error.errorMessage,
                )
            )
        }

        override fun onInterstitialAdClicked(interstitialAd: InterstitialAd) {
            XMediatorLogger.debug(Category.ironSource) { "onInterstitialAdClicked: ${interstitialAd.adInfo}" }
            showListener?.onClicked()
        }

        override fun onInterstitialAdDismissed(interstitialAd: InterstitialAd) {
            XMediatorLogger.debug(Category.ironSource) { "onInterstitialAdDismissed: ${interstitialAd.adInfo}" }
            showListener?.onDismissed()
        }
    }
}
