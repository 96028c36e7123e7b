/*
 * Serializable settings with an on/off flag, a custom-serialized threshold type, and separate
 * fixed and percentage threshold values.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as disabled, PERCENTAGE and zero.
 */
@Serializable
data class PreferRewardedOverBackToBackConfig(
    val enabled: Boolean = false,
    @Serializable(with = SwapThresholdTypeSerializer::class)
    val thresholdType: SwapThresholdType = SwapThresholdType.PERCENTAGE,
    val fixedThresholdValue: Double = 0.0,
    val percentageThresholdValue: Double = 0.0
)
