/*
 * Loads a bidding banner through the ironSource ads SDK and hands the loaded view to the mediation
 * layer. load() checks the activity and the bid payload, then passes a request to BannerAdLoader.
 * The shared inner Listener receives the result and stores the view in both bannerView and view.
 * From then on it relays clicks and impressions to showListener, and destroy() detaches and
 * releases that same view.
 */
package com.drabenex.xmediator.mediation.ironsource.bidding

import android.app.Activity
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.IronSourceLoadParams
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.unity3d.ironsourceads.AdSize
import com.unity3d.ironsourceads.banner.BannerAdLoader
import com.unity3d.ironsourceads.banner.BannerAdLoaderListener
import com.unity3d.ironsourceads.banner.BannerAdRequest
import com.unity3d.ironsourceads.banner.BannerAdView
import com.unity3d.ironsourceads.banner.BannerAdViewListener
import java.lang.ref.WeakReference

internal class IronSourceBannerBiddingAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val loadParams: IronSourceLoadParams,
    private val bannerSize: BannerSize
) : BannerAdapter {

    /**
     * Each callback reads these listeners with ?., so an event that arrives while a listener is
     * null is dropped, not queued.
     */
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var networkImpressionAware: Boolean = false

    override var view: View? = null

    private var bannerView: BannerAdView? = null
    /**
     * One Listener instance serves as the loader callback and, after a successful load, as the
     * view's event listener.
     */
    private val listener = Listener()

    override fun load() {
        XMediatorLogger.debug(Category.ironSource) { "Banner bidding adapter load() called" }

        // The activity is held only weakly. If it has been collected, the load fails at once with
        // MISSING_ACTIVITY and no request is sent.
        val activity = activityWeakReference.get()
        if (activity == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(adapterCode = "MISSING_ACTIVITY"))
            return
        }

        // The request builder is only ever given a non-null payload. Without one, the load fails
        // with MISSING_PAYLOAD.
        val payload = loadParams.payload
        if (payload == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(adapterCode = "MISSING_PAYLOAD"))
            return
        }

        val request = BannerAdRequest.Builder(
            activity,
            loadParams.instanceId,
            payload,
            bannerSize.toAdSize()
        ).build()
        BannerAdLoader.loadAd(request, listener)
    }

    /**
     * The listener is cleared before destroy, so late SDK callbacks no longer reach showListener.
     * Nulling view keeps the mediation layer from reading a destroyed view.
     */
    override fun destroy() {
        bannerView?.setListener(null)
        bannerView?.destroy()
        bannerView = null
        view = null
    }

    /**
     * Mrec, Phone and Tablet map to the SDK's own sizes. Any other BannerSize falls back to the
     * standard banner size.
     */
    private fun BannerSize.toAdSize(): AdSize = when (this) {
        BannerSize.Mrec -> AdSize.mediumRectangle()
        BannerSize.Phone -> AdSize.banner()
        BannerSize.Tablet -> AdSize.leaderboard()
        else -> AdSize.banner()
    }

    private inner class Listener : BannerAdLoaderListener, BannerAdViewListener {
        override fun onBannerAdLoaded(bannerAdView: BannerAdView) {
            XMediatorLogger.info(Category.ironSource) { "onBannerAdLoaded: ${bannerAdView.adInfo}" }
            // Registering this listener on the view routes later click and shown events to
            // showListener. It happens before onLoaded, so events raised while the caller handles
            // onLoaded are not lost.
            bannerAdView.setListener(this)
            bannerView = bannerAdView
            view = bannerView
            // The SDK's ad id from adInfo is passed upward as the load info.
            loadListener?.onLoaded(AdapterLoadInfo(bannerAdView.adInfo.adId))
        }

        override fun onBannerAdLoadFailed(error: IronSourceError) {
            XMediatorLogger.info(Category.ironSource) { "onBannerAdLoadFailed: $error" }
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    errorCode = error.errorCode,
                    errorMessage = error.errorMessage
                )
            )
        }

        override fun onBannerAdClicked(bannerAd: BannerAdView) {
            XMediatorLogger.debug(Category.ironSource) { "onBannerAdClicked: ${bannerAd.adInfo}" }
            showListener?.onClicked()
        }

        override fun onBannerAdShown(bannerAd: BannerAdView) {
            XMediatorLogger.debug(Category.ironSource) { "onBannerAdShown: ${bannerAd.adInfo}" }
            showListener?.onShowed()
        }
    }
}
