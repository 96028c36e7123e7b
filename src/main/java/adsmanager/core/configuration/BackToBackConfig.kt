/*
 * Holds serializable settings, with defaults for every field except enabled, and converts the
 * stored blocked network names into AdNetwork values each time they are requested.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdNetwork
import kotlinx.serialization.Serializable

@Serializable
data class BackToBackConfig(
    val enabled: Boolean,
    @Serializable(with = SwapThresholdTypeSerializer::class)
    val thresholdType: SwapThresholdType = SwapThresholdType.PERCENTAGE,
    val adsAmount: Int = 2,
    val secondsToSkip: Int = 5,
    val forceCloseDelaySeconds: Int = 35,
    val fixedThresholdValue: Double = 0.01,
    val percentageThresholdValue: Double = 0.15,
    val blockedAdNetworkNames: List<String> = emptyList(),
    val allowRewardedAds: Boolean = false,
    val weight: Double = 1.0,
) {
    /**
     * Maps names in list order, keeping duplicates, so an empty name list yields an empty result.
     */
    fun blockedAdNetworks(): List<AdNetwork> = blockedAdNetworkNames.map {
        AdNetwork.fromString(it)
    }
}
