/*
 * Serializable impression trigger settings: revenue callback on, display fallback off, 200 ms
 * timeout by default.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class ImpressionTriggerConfig(
    val useRevenueCallback: Boolean = true,
    val displayFallbackEnabled: Boolean = false,
    val displayFallbackTimeoutMs: Long = 200L
)
