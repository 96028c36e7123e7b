/*
 * Wraps one core interstitial so that Unity calls reach it on the main-thread executor. Every call
 * except isReady posts its work and returns without waiting. isReady instead blocks the caller
 * until the main coroutine context has produced the answer. The core instance exists only once the
 * block posted by create has run, and the other methods depend on that. Core listener callbacks
 * are turned into DTOs and passed to the Unity listener on the background executor.
 */
package com.drabenex.android.xmediator.unityproxy.interstitial

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toDto
import com.drabenex.android.xmediator.unityproxy.dto.toErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.toPrebidResultDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.PrebiddingResults
import com.drabenex.xmediator.core.api.entities.ShowError
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class Interstitial(
    private val mainThreadExecutor: Executor = MainThreadExecutor,
    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor,
    private val mainContext: CoroutineContext = Dispatchers.Main
) {

    /**
     * Assigned only inside the block that create posts. Any method whose block runs before that
     * assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var interstitial: com.drabenex.xmediator.core.api.Interstitial

    fun create(
        activity: Activity,
        placementId: String,
        test: Boolean,
        verbose: Boolean,
        interstitialListener: UnityInterstitialListener
    ) {
        // The listener is attached in the same block that builds the core instance, so no created
        // instance lacks a listener.
        runOnUiThread {
            interstitial = com.drabenex.xmediator.core.api.Interstitial.create(activity, placementId, test, verbose)
            interstitial.setListener(BackgroundInterstitialListener(interstitialListener))
        }
    }

    fun load(customProperties: CustomPropertiesDto?) {
        runOnUiThread {
            // A null DTO selects the parameterless load rather than converting an empty set of
            // custom properties.
            customProperties?.let {
                interstitial.load(it.toCustomProperties())
            } ?: interstitial.load()
        }
    }

    /**
     * Unlike the other calls, this one needs a value back, so it blocks instead of posting to the
     * executor.
     */
    fun isReady(): Boolean = runBlockingMainThread {
        interstitial.isReady()
    }

    fun show(activity: Activity) {
        runOnUiThread {
            interstitial.show(activity)
        }
    }

    fun show(activity: Activity, adSpace: String) {
        runOnUiThread {
            interstitial.show(activity, adSpace)
        }
    }

    fun destroy() {
        runOnUiThread {
            interstitial.destroy()
        }
    }

    /**
     * runBlocking on mainContext suspends the caller's thread until block returns on that context,
     * then yields its Boolean.
     */
    private fun runBlockingMainThread(block: () -> Boolean) = runBlocking(mainContext) {
        block()
    }

    /**
     * Fire-and-forget: the caller does not wait for block, so the effects of create, load, show
     * and destroy happen later on the executor's thread.
     */
    private fun runOnUiThread(block: () -> Unit) {
        mainThreadExecutor.execute { block() }
    }

    /**
     * Used only by the listener adapter, so Unity callbacks run off the thread on which the core
     * SDK delivered them.
     */
    private fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute { block() }
    }

    /**
     * Each callback converts its core entities to DTOs inside the background block, so that work
     * does not run on the core SDK's delivering thread.
     */
    private inner class BackgroundInterstitialListener(private val interstitialListener: UnityInterstitialListener) :
        com.drabenex.xmediator.core.api.Interstitial.Listener {
        override fun onPrebiddingFinished(result: PrebiddingResults) {
            runOnBackgroundThread {
                // Each prebid result is mapped on its own and the list is turned into an array for
                // the Unity listener.
                val prebidResults = result.results.map(::toPrebidResultDto)
                interstitialListener.onPrebiddingFinished(prebidResults.toTypedArray())
            }
        }

        override fun onLoaded(loadResult: LoadResult) {
            runOnBackgroundThread {
                // The extras from the LoadResult are forwarded unchanged next to the DTO.
                interstitialListener.onLoaded(LoadResultDto.from(loadResult), loadResult.extras)
            }
        }

        override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) {
            runOnBackgroundThread {
                interstitialListener.onFailedToLoad(
                    loadError.toErrorDto(),
                    loadResult?.run { LoadResultDto.from(this@run) })
            }
        }

        override fun onFailedToShow(showError: ShowError) {
            runOnBackgroundThread {
                interstitialListener.onFailedToShow(showError.toDto())
            }
        }

        override fun onShowed() {
            runOnBackgroundThread {
                interstitialListener.onShowed()
            }
        }

        override fun onImpression(impressionData: ImpressionData) {
            runOnBackgroundThread {
                interstitialListener.onImpression(ImpressionDataDto.from(impressionData))
            }
        }

        override fun onClicked() {
            runOnBackgroundThread {
                interstitialListener.onClicked()
            }
        }

        override fun onDismissed() {
            runOnBackgroundThread {
                interstitialListener.onDismissed()
            }
        }
    }
}
