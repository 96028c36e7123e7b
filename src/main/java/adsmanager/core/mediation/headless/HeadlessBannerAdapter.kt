/*
 * Fakes a banner ad for the headless mediation. A load runs on the given scope, waits and then
 * fails or succeeds as the unit config says, and reports to the listener on the main thread.
 * startAutoRefresh starts at most one load through the loaded flag. stopAutoRefresh and destroy
 * only clear the refresh flag, and destroy also empties the view.
 */
package adsmanager.core.mediation.headless

import adsmanager.core.api.AdError
import adsmanager.core.api.BannerDimensions
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildBannerAdListener
import android.content.Context
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A headless banner: its load waits and fails as the unit is configured, and a loaded banner is a
 * 320x50 dp slot that reports itself displayed. The listener hears on the main thread.
 */
class HeadlessBannerAdapter(
    override val adUnitId: String,
    private val config: WildAdUnitConfig,
    private val context: Context,
    private val scope: CoroutineScope,
) : IWildBannerAd {
    /**
     * The container handed out as the banner's view; nothing here adds children to it.
     */
    override val view = FrameLayout(context)
    override var creativeSize: BannerDimensions? = null
        private set
    override var isAutoRefreshActive = false
        private set
    private var listener: IWildBannerAdListener? = null
    /**
     * Set only by startAutoRefresh, so a direct load() call does not keep the first start from
     * loading.
     */
    private var loaded = false

    override fun load() {
        scope.launch {
            if (config.shouldDelayLoadWithFallback()) delay(config.loadDelayMsWithFallback())
            // The listener is read after the delay, so a listener removed while the load waits
            // hears nothing.
            withContext(Dispatchers.Main) {
                if (config.shouldFailLoadWithFallback()) {
                    listener?.onAdLoadFailed(AdError.FailedToLoad("Test mediation configured to fail load"))
                    // On failure creativeSize keeps its previous value.
                    return@withContext
                }
                val info = HeadlessExtensionsKt.getWildAdInfo(config)
                // 320 by 50 dp, converted with the screen density, e.g. 960 by 150 px at density
                // 3.0.
                creativeSize = BannerDimensions.ofDp(320.0, 50.0, context.resources.displayMetrics.density)
                listener?.onAdLoaded(info)
                // Loaded and displayed are reported back to back, in that order.
                listener?.onAdDisplayed(info, true)
            }
        }
    }

    // Only the first start loads; a headless banner does not refresh.
    override fun startAutoRefresh() {
        isAutoRefreshActive = true
        if (!loaded) {
            loaded = true
            load()
        }
    }

    override fun stopAutoRefresh() {
        isAutoRefreshActive = false
    }

    override fun setListener(listener: IWildBannerAdListener) {
        this.listener = listener
    }

    override fun removeListener() {
        listener = null
    }

    override fun destroy() {
        stopAutoRefresh()
        view.removeAllViews()
    }
}
