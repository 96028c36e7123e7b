/*
 * Serializable memory-check settings: an on/off switch plus minimum memory thresholds for SDK init
 * and each ad format, each defaulting to zero.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class MemoryConfig(
    val enabled: Boolean = false,
    val minimumMemoryToInitSdk: Int = 0,
    val minimumTotalMemoryToInitSdk: Int = 0,
    val minimumMemoryToShowInterstitial: Int = 0,
    val minimumMemoryToShowRewarded: Int = 0,
    val minimumMemoryToShowBanner: Int = 0
)
