/*
 * Provides a test mediation adapter that runs without a network, driven by testMediationConfig or,
 * when that is absent, WildMediationConfig.DEFAULT. initialize() reports a start event and applies
 * the optional delay. It then either reports a failure and throws, or reports success. Each
 * factory method builds headless banner, interstitial or rewarded adapters from the configured ad
 * unit maps, and all of them share this adapter's coroutine scope.
 */
package adsmanager.core.mediation.headless

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdError
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.configuration.WildMediationConfig
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildMediationAdapter

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

/**
 * Mediation adapter with no network, fully locally controlled for testing.
 */
class HeadlessMediationAdapter(
    private val adsConfig: WildAdsConfig,
    private val memoryMonitor: IMemoryMonitor,
    private val adsAnalytics: IAnalyticsReporter,
    private val context: Context,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
) : IWildMediationAdapter {

    override val id: MediationId = MediationId.HEADLESS
    override val version: String = "1.0.0-test"

    /**
     * Chosen once at construction; later changes to adsConfig.testMediationConfig are not seen by
     * this instance.
     */
    private val config: WildMediationConfig = adsConfig.testMediationConfig ?: WildMediationConfig.DEFAULT

    override suspend fun initialize() {
        adsAnalytics.mediationInitializationStart(id.toString(), version)
        // Taken before the optional delay, so the start time passed to the fail and success events
        // is taken before any configured init delay.
        val startTime = System.currentTimeMillis()
        
        if (config.shouldDelayInitWithFallback()) {
            delay(config.initDelayMsWithFallback())
        }

        if (config.shouldFailInitWithFallback()) {
            val error = AdError.FailedToInitializeMediation("Test mediation configured to fail initialization")
            adsAnalytics.mediationInitializationFail(id.toString(), version, startTime, error)
            // The failure event is reported before the error is thrown to the caller of
            // initialize().
            throw error
        }

        adsAnalytics.mediationInitializationSuccess(id.toString(), version, startTime)
    }

    override fun createBannerAd(): IWildBannerAd? {
        // Only the first configured banner unit is used; with no banner units this returns null.
        val bannerConfig = config.bannerAdUnitsWithFallback().values.firstOrNull() ?: return null
        return HeadlessBannerAdapter(bannerConfig.adUnitId, bannerConfig, context, scope)
    }

    override fun createInterstitialAd(placement: String): IWildFullScreenAd {
        // The !! throws NullPointerException when the placement has no configured interstitial
        // unit.
        val mediationConfig = config.interstitialAdUnitsWithFallback()[placement]!!
        val adUnitConfig = AdUnitConfig(mediationConfig.adUnitId)
        return HeadlessInterstitialAdapter(adUnitConfig, mediationConfig, scope)
    }

    /**
     * One adapter is built per configured interstitial unit, in the iteration order of the map's
     * values.
     */
    override fun createInterstitialAds(): List<IWildFullScreenAd> = config.interstitialAdUnitsWithFallback()
        .values.map {
            val mediationConfig = it
            val adUnitConfig = AdUnitConfig(mediationConfig.adUnitId)
            HeadlessInterstitialAdapter(adUnitConfig, mediationConfig, scope)
        }

    override fun createRewardedAd(placement: String): IWildFullScreenAd {
        // The !! throws NullPointerException when the placement has no configured rewarded unit.
        val mediationConfig = config.rewardedAdUnitsWithFallback()[placement]!!
        val adUnitConfig = AdUnitConfig(mediationConfig.adUnitId)
        return HeadlessRewardedAdapter(adUnitConfig, mediationConfig, scope)
    }

    override fun createRewardedAds(): List<IWildFullScreenAd> = config.rewardedAdUnitsWithFallback().values.map {
        val mediationConfig = it
        val adUnitConfig = AdUnitConfig(mediationConfig.adUnitId)
        HeadlessRewardedAdapter(adUnitConfig, mediationConfig, scope)
    }
}
