package adsmanager.core.mediation

import adsmanager.core.api.AdError
import adsmanager.core.api.BannerFormat
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig

/**
 * One mediation engine (MAX, the headless and test mediations, none) as the SDK drives it: start
 * it, then build its full-screen and banner ads.
 */
interface IWildMediationAdapter {
    val id: MediationId

    /** The adapter and SDK version, for analytics. */
    val version: String

    /** How this engine wants its ads loaded; the hybrid loader unless it says otherwise. */
    val loadCapabilities: MediationLoadCapabilities get() = MediationLoadCapabilities()

    /** The banner ad units that container-hosted banners may use. */
    val hostedBannerAdUnitIds: List<String> get() = emptyList()

    suspend fun initialize()

    fun onConfigurationChanged(config: WildAdsConfig) {}

    fun onConsentChanged() {}

    fun trackAppEvent(eventName: String, events: Map<String, String>) {}

    fun createInterstitialAds(): List<IWildFullScreenAd>

    fun createRewardedAds(): List<IWildFullScreenAd>

    @Throws(AdError.IncompatibleConfig::class)
    fun createInterstitialAd(adUnitId: String): IWildFullScreenAd

    @Throws(AdError.IncompatibleConfig::class)
    fun createRewardedAd(adUnitId: String): IWildFullScreenAd

    /** The SDK banner (placement "global-banner"); null when no banner unit is configured. */
    fun createBannerAd(): IWildBannerAd?

    /** A banner for a container-hosted placement on [adUnitId]; null when unsupported. */
    fun createBannerAd(adUnitId: String, format: BannerFormat?, adaptive: Boolean): IWildBannerAd? = null
}
