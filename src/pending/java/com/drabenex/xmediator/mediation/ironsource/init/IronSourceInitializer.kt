/*
 * Initializes the ironSource SDK and remembers the parameters of the last successful init.
 * initialize first runs the SDK init check, then builds IronSourceInitParams from the raw map. On
 * success it applies toggles, optional debug logging and the mediation type, registers the
 * demand-only interstitial and rewarded listeners, and suspends until the SDK's InitListener
 * reports success or failure. Only a successful init records lastInitParams through
 * wasInitializedWith. isInitialized compares later params against that record to tell apart not
 * initialized, already initialized, and re-initialization with another key.
 */
package com.drabenex.xmediator.mediation.ironsource.init

import android.content.Context
import android.util.Log

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.IronSourceInitParams
import com.drabenex.xmediator.mediation.ironsource.IronSourceInterstitialManager
import com.drabenex.xmediator.mediation.ironsource.IronSourceRewardedManager
import com.drabenex.xmediator.mediation.ironsource.IronSourceSdkInitChecker
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager
import com.ironsource.mediationsdk.logger.b
import com.unity3d.ironsourceads.InitListener
import com.unity3d.ironsourceads.InitRequest
import com.unity3d.ironsourceads.IronSourceAds
import com.unity3d.ironsourceads.LogLevel

import kotlin.coroutines.coroutineContext

internal class IronSourceInitializer {

    /**
     * Null until an init succeeds; a failed init leaves it unchanged, so isInitialized keeps
     * reporting the earlier state.
     */
    var lastInitParams: IronSourceInitParams? = null
        private set

    /**
     * Errors from parsing the map are returned as they are; only valid params reach
     * isInitializedFor.
     */
    fun isInitialized(params: Map<String, Any?>, context: Context): Either<AdapterLoadError, Boolean> =
        IronSourceInitParams.createFrom(context, params).flatMap(::isInitializedFor)

    /**
     * Only appKey is compared. After a successful init with key A, params with key A give
     * success(true) and key B gives ReInitialization; with no earlier init, any params give
     * success(false).
     */
    private fun isInitializedFor(params: IronSourceInitParams): Either<AdapterLoadError, Boolean> {
        return when (val previousParams = lastInitParams) {
            null -> success(false)
            else -> when (previousParams.appKey) {
                params.appKey -> success(true)
                else -> error(AdapterLoadError.ReInitialization)
            }
        }
    }

    /**
     * An error from checkInit or from parsing skips all SDK calls and is returned directly.
     * Otherwise the demand-only listeners are set before IronSourceAds.init runs, and the result
     * is whatever the InitListener resumes the coroutine with.
     */
    suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context
    ): Either<AdapterLoadError, Unit> =
        IronSourceSdkInitChecker.checkInit(this@IronSourceInitializer::class.java)
            .flatMap { IronSourceInitParams.createFrom(applicationContext, params) }
            .fold(
                ifError = { error(it) },
                ifSuccess = { parameters ->
                    IronSourceToggles.readFrom(parameters)
                    enableDebugLogs(parameters)
                    IronSource.setMediationType(parameters.mediationName)

                    val request: InitRequest = InitRequest.Builder(parameters.appKey)
                        .withLegacyAdFormats(getLegacyAdFormats())
                        .withLogLevel(parameters.getLogLevel())
                        .build()

                    IronSource.setISDemandOnlyInterstitialListener(IronSourceInterstitialManager)
                    IronSource.setISDemandOnlyRewardedVideoListener(IronSourceRewardedManager)

                    wrapCallback(coroutineContext) { continuation ->
                        IronSourceAds.init(
                            applicationContext, request,
                            object : InitListener {
                                // Params are recorded before resuming, so code that continues
                                // after the suspension already gets true from isInitialized for
                                // this app key.
                                override fun onInitSuccess() {
                                    XMediatorLogger.info(Category.ironSource) { "IronSource SDK init success" }
                                    wasInitializedWith(parameters)
                                    continuation.resume(success(Unit))
                                }

                                // The ironSource error is only logged: callers get the generic
                                // Initialization error, and lastInitParams is left as it was.
                                override fun onInitFailed(error: IronSourceError) {
                                    XMediatorLogger.error(Category.ironSource) { "IronSource SDK init failed: $error" }
                                    continuation.resume(error(AdapterLoadError.Initialization))
                                }
                            }
                        )
                    }
                }
            )

    /**
     * VERBOSE only when the verbose flag is set; in every other case the SDK log level is NONE.
     */
    private fun IronSourceInitParams.getLogLevel(): LogLevel = when {
        verbose -> LogLevel.VERBOSE
        else -> LogLevel.NONE
    }

    /**
     * Banner, interstitial and rewarded are passed to the InitRequest as legacy formats.
     */
    private fun getLegacyAdFormats(): List<IronSourceAds.AdFormat> = listOf(
        IronSourceAds.AdFormat.BANNER,
        IronSourceAds.AdFormat.INTERSTITIAL,
        IronSourceAds.AdFormat.REWARDED
    )

    /**
     * Does nothing unless enableIrsDebugLogs is set, so the extra logger is added only when asked
     * for.
     */
    private fun enableDebugLogs(ironSourceInitParams: IronSourceInitParams) {
        if (ironSourceInitParams.enableIrsDebugLogs) {
            val logger = b(
                { tag, msg, _ ->
                    XMediatorLogger.info(Category.ironSource) { "tag: ${tag.name} - msg: $msg" }
                    // Each message goes both to XMediatorLogger and to Logcat, using the tag's
                    // name in both.
                    Log.d(tag.name, msg)
                },
                0
            )
            // Registered on the logger returned by IronSourceLoggerManager.getLogger().
            IronSourceLoggerManager.getLogger().addLogger(logger)
        }
    }

    /**
     * Internal rather than private, so other code in the module can also mark these params as
     * initialized.
     */
    internal fun wasInitializedWith(params: IronSourceInitParams) {
        lastInitParams = params
    }
}
