/*
 * Holds ad settings: an app key plus interstitial, rewarded and banner unit lists.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Only appKey has no default, so serialized input must include it.
 */
@Serializable
data class X3MConfig(
    var appKey: String,
    var interstitialAdUnits: List<AdUnitConfig> = listOf(),
    var rewardedAdUnits: List<AdUnitConfig> = listOf(),
    var bannerAdUnits: List<AdUnitConfig> = listOf(),
    val testMode: Boolean = false,
    val verboseLogging: Boolean = false
)
