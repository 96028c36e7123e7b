/*
 * Serializable LevelPlay settings: an app key, per-format ad unit lists that default to empty, and
 * test and debug flags that default to false.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class LevelPlayConfig(
    var appKey: String,
    var rewardedAdUnitsConfigs: List<AdUnitConfig> = emptyList(),
    var interstitialAdUnitsConfigs: List<AdUnitConfig> = emptyList(),
    var bannerAdUnitsConfigs: List<AdUnitConfig> = emptyList(),
    val testMode: Boolean = false,
    val enabledDebugAdNetworks: Boolean = false,
)
