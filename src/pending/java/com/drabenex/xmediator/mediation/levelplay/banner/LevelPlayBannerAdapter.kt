/*
 * Loads and tracks one LevelPlay banner view for the mediation layer. load builds a fresh
 * LevelPlayBannerAdView from the weakly held activity, destroying any previous view. It then sets
 * size, price floor, placement, APS data and autorefresh, exposes the view and starts the load.
 * The inner Listener turns LevelPlay callbacks into loadListener and showListener events. After a
 * successful load, the adapter registers with LevelPlayBannerHandler under the auction id so
 * onAdImpression can forward impression data later; destroy unregisters it and frees the view.
 */
package com.drabenex.xmediator.mediation.levelplay.banner

import android.app.Activity
import android.view.View

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.aps.LevelPlayMediationAPS
import com.drabenex.xmediator.mediation.levelplay.getEcpm
import com.drabenex.xmediator.mediation.levelplay.setPriceFloorForAdType
import com.drabenex.xmediator.mediation.levelplay.toAdapterImpressionInfo
import com.drabenex.xmediator.mediation.levelplay.toExtrasMap
import com.drabenex.xmediator.mediation.levelplay.toLevelPlayAdSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener

import java.lang.ref.WeakReference

internal class LevelPlayBannerAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val bannerSize: BannerSize,
    private val loadParams: LevelPlayLoadParams
) : BannerAdapter {
    /**
     * One listener instance serves every view this adapter creates across reloads.
     */
    private val listener = Listener()
    private var bannerView: LevelPlayBannerAdView? = null

    override var networkImpressionAware = true
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var view: View? = null

    override fun load() {
        XMediatorLogger.debug(Category.levelPlay) { "~Banner load" }
        val activity = activityWeakReference.get()
        // If the activity has been collected, the load fails at once with MISSING_ACTIVITY, and
        // any existing banner is left untouched because the return comes before the destroy below.
        if (activity == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(eMessage = "MISSING_ACTIVITY"))
            return
        }
        // The old view is destroyed before a new one is built, so each adapter holds a single
        // banner view at a time.
        bannerView?.destroy()
        bannerView = null
        LevelPlayBannerAdView(activity, loadParams.adUnitId).apply {
            setBannerListener(listener)
            setAdSize(bannerSize.toLevelPlayAdSize())
            // The price floor from the load parameters is applied for the BANNER ad unit before
            // the load starts.
            setPriceFloorForAdType(IronSource.AD_UNIT.BANNER, loadParams.priceFloor)
            loadParams.adSpace?.let { adSpace ->
                setPlacementName(adSpace)
            }
            // Any stored APS response for this slot is consumed here, so a later load gets APS
            // data only if a new response was set in between.
            LevelPlayMediationAPS.setLevelPlayAPSNetworkDataFor(loadParams.apsSlotId)
            // Autorefresh is resumed or paused explicitly on every load, so the view does not keep
            // whichever state the SDK would otherwise start with.
            if (loadParams.enableAutorefresh) {
                XMediatorLogger.debug(Category.levelPlay) { "Resume banner autorefresh" }
                resumeAutoRefresh()
            } else {
                XMediatorLogger.debug(Category.levelPlay) { "Pause banner autorefresh" }
                pauseAutoRefresh()
            }
            // Both fields point at the same view: bannerView is what destroy releases, and view is
            // what the BannerAdapter exposes.
            bannerView = this
            view = this
            // The load starts only after the listener and every setting above are in place.
            loadAd()
        }
    }

    override fun destroy() {
        XMediatorLogger.debug(Category.levelPlay) { "~Banner destroy" }
        // Removes the registration made in onAdLoaded before the view is released.
        LevelPlayBannerHandler.unregister(this)
        bannerView?.destroy()
        bannerView = null
    }

    /**
     * Forwards impression data to showListener as a network impression; the auction id
     * registration made in onAdLoaded is what ties this adapter to that data.
     */
    fun onAdImpression(impressionData: ImpressionData) {
        XMediatorLogger.info(Category.levelPlay) { "~Banner onAdImpression: $impressionData" }
        showListener?.onNetworkImpression(impressionData.toAdapterImpressionInfo())
    }

    private inner class Listener : LevelPlayBannerAdViewListener {
        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.info(Category.levelPlay) { "~Banner onAdLoaded: $adInfo" }
            // Registers under this load's auction id so an impression for that auction can be
            // routed back to this adapter; each onAdLoaded call registers again with its own id.
            LevelPlayBannerHandler.registerForImpression(adInfo.auctionId, this@LevelPlayBannerAdapter)
            // The first AdapterLoadInfo field is left null, while the network name and the eCPM
            // extras are taken from adInfo.
            loadListener?.onLoaded(
                info = AdapterLoadInfo(
                    null,
                    networkName = adInfo.adNetwork,
                    extras = getEcpm(adInfo).toExtrasMap()
                )
            )
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            XMediatorLogger.info(Category.levelPlay) { "~Banner onAdLoadFailed: $error" }
            // LevelPlay's error code and message are passed through unchanged.
            loadListener?.onFailedToLoad(error = AdapterLoadError.RequestFailed(eCode = error.errorCode, eMessage = error.errorMessage))
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Banner onAdClicked: $adInfo" }
            showListener?.onClicked()
        }

        /**
         * Collapse is reported as a dismissal, and expansion below is reported as showing, so
         * onShowed marks an expanded banner rather than the first display.
         */
        override fun onAdCollapsed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Banner onAdCollapsed: $adInfo" }
            showListener?.onDismissed()
        }

        override fun onAdDisplayFailed(adInfo: LevelPlayAdInfo, error: LevelPlayAdError) {
            XMediatorLogger.debug(Category.levelPlay) { "~Banner onAdDisplayFailed: error=$error, adInfo=$adInfo" }
            showListener?.onFailedToShow(error = AdapterShowError.ShowFailed(eCode = error.errorCode, eMessage = error.errorMessage))
        }

        /**
         * Display itself sends no event to showListener.
         */
        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Banner onAdDisplayed: $adInfo" }
        }

        override fun onAdExpanded(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Banner onAdExpanded: $adInfo" }
            showListener?.onShowed()
        }

        /**
         * Leaving the application is only logged and raises no listener event.
         */
        override fun onAdLeftApplication(adInfo: LevelPlayAdInfo) {
            XMediatorLogger.debug(Category.levelPlay) { "~Banner onAdLeftApplication: $adInfo" }
        }
    }
}
