/*
 * Builds test-mediation ad objects from the configured ad units and runs a simulated
 * initialization. Banner creation uses the first banner unit, if one exists. The interstitial and
 * rewarded factories wrap each unit's config in a WildInterstitialAd or WildRewardedAd behind the
 * matching adapter. initialize() runs internalInitialize through ReliableExecutor.
 * internalInitialize reports start and then a memory-limit failure, or success or a configured
 * failure after an optional delay, to analytics.
 */
package adsmanager.core.mediation.wildMediation

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.configuration.WildMediationConfig
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.internal.ReliableExecutor
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildMediationAdapter
import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

/**
 * Mediation adapter for the internal test mediation.
 */
class WildMediationAdapter(
    private val adsConfig: WildAdsConfig,
    private val memoryMonitor: IMemoryMonitor,
    private val adsAnalytics: IAnalyticsReporter,
    private val activity: Activity
) : IWildMediationAdapter {

    override val id: MediationId = MediationId.TEST_MEDIATION
    override val version: String = "1.0.0-test"

    /**
     * Falls back to the default config when adsConfig has no test mediation section, so the
     * factories below always read a non-null config.
     */
    private val config: WildMediationConfig = adsConfig.testMediationConfig ?: WildMediationConfig.DEFAULT

    override fun createBannerAd(): IWildBannerAd? {
        // Only the first banner unit is used; when none is configured, no banner is created and
        // null is returned.
        val bannerConfig = config.bannerAdUnitsWithFallback().values.firstOrNull()
        return if (bannerConfig != null) {
            WildBannerAdapter(bannerConfig.adUnitId, bannerConfig, activity, CoroutineScope(Dispatchers.Main))
        } else null
    }

    override fun createInterstitialAd(key: String): IWildFullScreenAd = config.interstitialAdUnitsWithFallback().let { configs ->
        val config = configs[key]!!
        WildInterstitialAdapter(AdUnitConfig(config.adUnitId), config, WildInterstitialAd(config), activity)
    }

    /**
     * One adapter per configured unit, each with its own ad instance; an empty unit map yields an
     * empty list.
     */
    override fun createInterstitialAds(): List<IWildFullScreenAd> = config.interstitialAdUnitsWithFallback().values.map { config ->
        WildInterstitialAdapter(AdUnitConfig(config.adUnitId), config, WildInterstitialAd(config), activity)
    }.toMutableList()

    override fun createRewardedAd(key: String): IWildFullScreenAd = config.rewardedAdUnitsWithFallback().let { configs ->
        val config = configs[key]!!
        WildRewardedAdapter(AdUnitConfig(config.adUnitId), config, WildRewardedAd(config), activity)
    }

    override fun createRewardedAds(): List<IWildFullScreenAd> = config.rewardedAdUnitsWithFallback().values.map { config ->
        WildRewardedAdapter(AdUnitConfig(config.adUnitId), config, WildRewardedAd(config), activity)
    }.toMutableList()

    override suspend fun initialize() = ReliableExecutor.execute(
        operationName = "Mediation",
        block = { internalInitialize() }
    ) { exception, _ ->
        // Initialization failures and memory limits are not retried
        exception is AdError.FailedToInitializeMediation ||
                exception is AdError.MemoryLimitReached
    }

    suspend fun internalInitialize() {
        adsAnalytics.mediationInitializationStart(id.toString(), version)
        // Taken before the checks and passed with every outcome report, so any configured delay
        // lies between startTime and the reported outcome.
        val startTime = System.currentTimeMillis()

        // Checked before any delay, so a device over the memory limit fails at once without
        // waiting.
        if (memoryMonitor.isMemoryLimitInitReached()) {
            val exception = AdError.MemoryLimitReached()
            adsAnalytics.mediationInitializationFail(id.toString(), version, startTime, exception)
            throw exception
        }

        // The delay runs before the failure check. For example, with a 3000 ms delay and failure
        // enabled, the exception is thrown about 3 s after start.
        if (config.shouldDelayInitWithFallback()) {
            val delayMs = config.initDelayMsWithFallback()
            delay(delayMs)
        }
        if (config.shouldFailInitWithFallback()) {
            val exception = AdError.FailedToInitializeMediation("Test mediation configured to fail initialization")
            adsAnalytics.mediationInitializationFail(id.toString(), version, startTime, exception)
            throw exception
        }
        adsAnalytics.mediationInitializationSuccess(id.toString(), version, startTime)
    }
}
