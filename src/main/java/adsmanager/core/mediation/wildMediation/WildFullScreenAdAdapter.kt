/*
 * Turns a callback-driven full-screen ad into suspending calls. load() suspends until the
 * subclass's loadInternal() leads to onAdLoaded or onAdLoadFailed, and those callbacks resume the
 * stored continuation. show() records a per-show listener before handing off to showInternal().
 * Display, click, reward and close callbacks go first to the long-lived global listener and then
 * to the per-show listener. An atomic flag lets one load run at a time, and a ShowLatchHolder
 * keyed by the ad unit id tracks whether the ad is on screen.
 */
package adsmanager.core.mediation.wildMediation

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildFullScreenAdListener
import adsmanager.core.mediation.ShowLatchHolder
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.utils.AdResult
import android.app.Activity
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal abstract class WildFullScreenAdAdapter(
    override val adUnitConfig: AdUnitConfig,
    override val adType: AdType,
    var config: WildAdUnitConfig
) : IWildFullScreenAd {

    private val scope = CoroutineScope(Dispatchers.Main)

    private var adInfo: WildAdInfo? = null

    override fun getAdInfo(): WildAdInfo? = adInfo

    var globalListener: IWildFullScreenAdListener? = null

    private var lastLoadError: AdError? = null

    override fun getLastLoadError(): AdError? = lastLoadError

    /**
     * Set by load() and cleared only by the two load callbacks; while it is true, any further
     * load() returns LoadCanceled at once instead of starting a second request.
     */
    private val isLoadingAtomic = AtomicBoolean(false)

    /**
     * Holds the suspended caller of load(). loadInternal() must eventually lead to onAdLoaded or
     * onAdLoadFailed, or the caller stays suspended and the loading flag stays set.
     */
    var loadContinuation: Continuation<AdResult<WildAdInfo>>? = null

    var showListener: IWildFullScreenAdListener? = null

    private val showLatch = ShowLatchHolder()

    private var mockAdId: String = ""

    internal var isLoaded = false

    final override fun isLoading(): Boolean = isLoadingAtomic.get()

    override fun getRevenue(): Double = adInfo?.revenue ?: 0.0

    override suspend fun load(): AdResult<WildAdInfo> {
        val result = suspendCoroutine<AdResult<WildAdInfo>> { continuation ->
            if (!isLoadingAtomic.compareAndSet(false, true)) {
                continuation.resume(AdResult.failure(AdError.LoadCanceled()))
                return@suspendCoroutine
            }
            loadContinuation = continuation
            loadInternal()
        }
        // Cancellations from an overlapping call are not recorded, so getLastLoadError keeps
        // describing the last real request.
        val cause = result.exceptionOrNull()
        if (cause !is AdError.LoadCanceled) {
            lastLoadError = cause
        }
        return result
    }

    override fun isBeingShown(): Boolean = showLatch.isShowing()

    override fun removeListener() {
        globalListener = null
    }

    override fun setBeingShown(shown: Boolean) {
        if (shown) {
            showLatch.take(adUnitConfig.adUnitId)
        } else {
            showLatch.release(adUnitConfig.adUnitId)
        }
    }

    override fun setBidFloor(floor: Double, ceiling: Double) {}

    override fun setListener(globalListener: IWildFullScreenAdListener) {
        this.globalListener = globalListener
    }

    override fun show(showListener: IWildFullScreenAdListener, placement: String, activity: Activity) {
        this.showListener = showListener
        // Marked as shown before showInternal runs, so isBeingShown already reports true while the
        // ad is being presented; onAdDisplayed takes the latch again when the ad appears.
        this.setBeingShown(true)
        showInternal(placement, activity)
    }

    fun updateConfig(config: WildAdUnitConfig) {
        this.config = config
    }

    abstract override fun isReady(): Boolean

    abstract fun loadInternal()
    abstract fun showInternal(placement: String, activity: Activity)

    // Callbacks reported by the concrete ad implementation

    fun onAdLoaded(adInfo: WildAdInfo) {
        this.adInfo = adInfo
        val continuation = loadContinuation
        // Dropped before resuming so that a repeated load callback cannot resume the same continuation
        // twice, which would throw.
        loadContinuation = null
        isLoadingAtomic.set(false)

        continuation?.resume(AdResult.success(adInfo))

        globalListener?.onAdLoaded(adInfo)
    }

    fun onAdLoadFailed(e: AdError) {
        val continuation = loadContinuation
        // Cleared before resuming, so a repeated failure callback finds no continuation and
        // resumes nothing.
        loadContinuation = null
        isLoadingAtomic.set(false)

        continuation?.resume(AdResult.failure(e))
    }

    fun onAdDisplayed(wildAdInfo: WildAdInfo) {
        this.setBeingShown(true)

        globalListener?.onAdDisplayed(wildAdInfo, autoReloaded = false)
        showListener?.onAdDisplayed(wildAdInfo, autoReloaded = false)
    }

    fun onAdDisplayFailed(e: AdError, wildAdInfo: WildAdInfo) {
        this.setBeingShown(false)

        globalListener?.onAdDisplayFailed(e, wildAdInfo)
        showListener?.onAdDisplayFailed(e, wildAdInfo)
        // The per-show listener is dropped after a terminal show event, so later callbacks reach
        // only the global listener until the next show().
        showListener = null
    }

    fun onAdClicked(wildAdInfo: WildAdInfo) {
        globalListener?.onAdClicked(wildAdInfo)
        showListener?.onAdClicked(wildAdInfo)
    }

    fun onAdClosed(wildAdInfo: WildAdInfo) {
        this.setBeingShown(false)

        globalListener?.onAdClosed(wildAdInfo)
        showListener?.onAdClosed(wildAdInfo)
        showListener = null
    }

    fun onAdRewarded(wildAdInfo: WildAdInfo) {
        globalListener?.onAdRewarded(wildAdInfo)
        showListener?.onAdRewarded(wildAdInfo)
    }

    /**
     * Only replaces the stored info, so getRevenue reflects the new value without notifying any
     * listener.
     */
    fun onAdInfoChanged(adInfo: WildAdInfo) {
        this.adInfo = adInfo
    }
}
