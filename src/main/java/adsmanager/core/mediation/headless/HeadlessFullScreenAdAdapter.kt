/*
 * Simulates a full-screen ad locally: nothing goes over the network, and configuration flags
 * decide whether each step is delayed or fails. load() suspends and parks its continuation in
 * loadContinuation, then starts loadInternal in scope; loadInternal resumes that continuation with
 * the outcome and clears it. show() returns at once and runs showInternal in scope, which reports
 * display or failure to both the global and per-show listeners. Show needs an earlier successful
 * load, because it reads the adInfo that loadInternal stores; otherwise it reports AdNotReady.
 */
package adsmanager.core.mediation.headless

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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import java.util.concurrent.atomic.AtomicBoolean

abstract class HeadlessFullScreenAdAdapter(
    override val adUnitConfig: AdUnitConfig,
    override val adType: AdType,
    var config: WildAdUnitConfig,
    val scope: CoroutineScope
) : IWildFullScreenAd {

    private var adInfo: WildAdInfo? = null
    internal var isLoaded = false
    private var lastLoadError: AdError? = null

    override fun getAdInfo(): WildAdInfo? = adInfo

    override fun getLastLoadError(): AdError? = lastLoadError

    /**
     * Non-null only while a load is pending; each path that resumes it first sets it to null, so
     * the continuation is resumed at most once.
     */
    var loadContinuation: Continuation<AdResult<WildAdInfo>>? = null
    var globalListener: IWildFullScreenAdListener? = null
    var showListener: IWildFullScreenAdListener? = null

    private val showLatch = ShowLatchHolder()
    /**
     * Lets only one load run at a time; it is reset on success, on configured failure and in the
     * completion fallback.
     */
    private val isLoadingAtomic = AtomicBoolean(false)

    override fun setListener(listener: IWildFullScreenAdListener) {
        globalListener = listener
    }

    override fun removeListener() {
        globalListener = null
    }

    override suspend fun load(): AdResult<WildAdInfo> {
        val result = suspendCoroutine<AdResult<WildAdInfo>> { continuation ->
            if (!isLoadingAtomic.compareAndSet(false, true)) {
                val canceledError = AdError.LoadCanceled()
                continuation.resume(AdResult.failure(canceledError))
                return@suspendCoroutine
            }
            loadContinuation = continuation
            scope.launch {
                loadInternal()
            }.invokeOnCompletion {
                // If the launched job ends and the continuation was not claimed, for example
                // because it was cancelled before loadInternal resumed it, the caller still gets
                // FailedToLoad. The identity check keeps this from resuming a second time.
                if (loadContinuation === continuation) {
                    loadContinuation = null
                    isLoadingAtomic.set(false)
                    continuation.resume(AdResult.failure(AdError.FailedToLoad("Load did not complete")))
                }
            }
        }
        // A rejected duplicate call does not overwrite the error of the real load. A success
        // stores null here, because exceptionOrNull() is null.
        if (result.exceptionOrNull() !is AdError.LoadCanceled) {
            lastLoadError = result.exceptionOrNull()
        }
        return result
    }

    /**
     * Gives 0.0 until a load has stored adInfo.
     */
    override fun getRevenue(): Double = adInfo?.revenue ?: 0.0

    override fun setBidFloor(floor: Double, ceiling: Double) {
        // No-op: the headless adapter runs no auction.
    }

    fun updateConfig(newConfig: WildAdUnitConfig) {
        this.config = newConfig
    }

    override fun isReady(): Boolean = isLoaded

    final override fun isLoading(): Boolean = isLoadingAtomic.get()

    override fun isBeingShown() = showLatch.isShowing()

    /**
     * The latch is taken and released under this unit's adUnitId.
     */
    override fun setBeingShown(beingShown: Boolean) {
        if (beingShown) showLatch.take(adUnitConfig.adUnitId)
        else showLatch.release(adUnitConfig.adUnitId)
    }

    /**
     * The result arrives only through the listeners, after any configured show delay.
     */
    override fun show(showListener: IWildFullScreenAdListener, placement: String, activity: Activity) {
        this.showListener = showListener
        scope.launch {
            showInternal(placement)
        }
    }

    private var mockAdId: String = ""

    suspend fun loadInternal() {
        if (config.shouldDelayLoadWithFallback()) {
            delay(config.loadDelayMsWithFallback())
        }

        if (config.shouldFailLoadWithFallback()) {
            isLoaded = false
            val failErr = AdError.FailedToLoad("Test mediation configured to fail load")
            isLoadingAtomic.set(false)
            val continuation = loadContinuation
            loadContinuation = null
            // The outer Result is a success and the failure travels inside AdResult, so load()
            // returns normally instead of throwing.
            continuation?.resumeWith(Result.success(AdResult.failure(failErr)))
            return
        }

        isLoaded = true
        mockAdId = HeadlessExtensionsKt.generateMockAdId()
        val info = HeadlessExtensionsKt.getWildAdInfo(config)
        adInfo = info
        isLoadingAtomic.set(false)
        val continuation = loadContinuation
        loadContinuation = null
        continuation?.resumeWith(Result.success(AdResult.success(info)))
        // The global listener hears of the load only after the suspended caller has been resumed.
        globalListener?.onAdLoaded(info)
    }

    suspend fun showInternal(placement: String) {
        if (config.shouldDelayShowWithFallback()) {
            delay(config.showDelayMsWithFallback())
        }

        // adInfo is null until a load has succeeded.
        val info = adInfo
        if (info == null) {
            val err = AdError.AdNotReady()
            // No loaded info exists, so the failure carries info built from the config.
            val mediaInfo = HeadlessExtensionsKt.getWildAdInfo(config)
            globalListener?.onAdDisplayFailed(err, mediaInfo)
            showListener?.onAdDisplayFailed(err, mediaInfo)
            showListener = null
            return
        }

        if (config.shouldFailShowWithFallback()) {
            // Releases the show latch before the configured failure is reported.
            setBeingShown(false)
            val err = AdError.AdPresentationFailed("Test mediation configured to fail show")
            globalListener?.onAdDisplayFailed(err, info)
            showListener?.onAdDisplayFailed(err, info)
            showListener = null
            return
        }

        // The latch is taken before the displayed callbacks run. presentAd then runs in its own
        // coroutine, so showInternal returns without waiting for it.
        setBeingShown(true)
        globalListener?.onAdDisplayed(info, false)
        showListener?.onAdDisplayed(info, false)

        scope.launch {
            presentAd(this@HeadlessFullScreenAdAdapter, info)
        }
    }
}
