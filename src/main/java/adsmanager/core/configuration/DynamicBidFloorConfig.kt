/*
 * Serializable gain, decay and retry-limit settings for a dynamic bid floor.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class DynamicBidFloorConfig(
    val gain: Double = 1.5,
    val decay: Double = 0.9,
    val maxRetries: Int = 7,
)
