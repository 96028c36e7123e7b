package adsmanager.core.configuration

import adsmanager.core.api.AdType
import kotlinx.serialization.Serializable

/**
 * The test mediations' setup (scope "wild-mediation"): fake ad units keyed by ad unit id, and how
 * the fake SDK starts. Missing parts fall back to [DEFAULT].
 */
@Serializable
data class WildMediationConfig(
    val adUnitId: String = "wild-mediation",
    val interstitialAdUnits: Map<String, WildAdUnitConfig>? = null,
    val rewardedAdUnits: Map<String, WildAdUnitConfig>? = null,
    val bannerAdUnits: Map<String, WildAdUnitConfig>? = null,
    val shouldDelayInit: Boolean? = null,
    val initDelayMs: Long? = null,
    val shouldFailInit: Boolean? = null,
) {
    fun interstitialAdUnitsWithFallback(): Map<String, WildAdUnitConfig> =
        interstitialAdUnits ?: DEFAULT.interstitialAdUnits.orEmpty()

    fun rewardedAdUnitsWithFallback(): Map<String, WildAdUnitConfig> = rewardedAdUnits ?: DEFAULT.rewardedAdUnits.orEmpty()

    fun bannerAdUnitsWithFallback(): Map<String, WildAdUnitConfig> = bannerAdUnits ?: DEFAULT.bannerAdUnits.orEmpty()

    fun shouldDelayInitWithFallback() = shouldDelayInit ?: true

    fun initDelayMsWithFallback() = initDelayMs ?: 100L

    fun shouldFailInitWithFallback() = shouldFailInit ?: false

    companion object {
        /** One fake unit of each type. */
        val DEFAULT = WildMediationConfig(
            interstitialAdUnits = mapOf("test-interstitial" to WildAdUnitConfig("test-interstitial", AdType.INTERSTITIAL)),
            rewardedAdUnits = mapOf("test-rewarded" to WildAdUnitConfig("test-rewarded", AdType.REWARDED)),
            bannerAdUnits = mapOf("test-banner" to WildAdUnitConfig("test-banner", AdType.BANNER)),
        )
    }
}
