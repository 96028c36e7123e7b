package adsmanager.core.configuration

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * When a placement may show an ad of the other full-screen type instead: only when that ad pays
 * more than its own by the threshold, and its network is not blocked.
 */
@Serializable
data class AdSwapConfig(
    val enabled: Boolean,
    @Serializable(with = SwapThresholdTypeSerializer::class)
    val thresholdType: SwapThresholdType = SwapThresholdType.PERCENTAGE,
    val fixedThresholdValue: Double = 0.01,
    val percentageThresholdValue: Double = 0.15,
    val blockedAdNetworkNames: List<String> = emptyList(),
    val weight: Double = 1.0,
)

/** The Java enum's own serializer, with its wire names ("percentage", "fixed", "percentageAndFixed"). */
@Suppress("UNCHECKED_CAST")
object SwapThresholdTypeSerializer :
    KSerializer<SwapThresholdType> by (SwapThresholdType.serializer() as KSerializer<SwapThresholdType>)
