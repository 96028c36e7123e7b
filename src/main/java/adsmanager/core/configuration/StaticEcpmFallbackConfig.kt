/*
 * Serializable static eCPM fallback settings: disabled by default, with an empty per-region map
 * and zero default.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class StaticEcpmFallbackConfig(
    val enabled: Boolean = false,
    val byRegion: Map<String, Double> = emptyMap(),
    val defaultEcpm: Double = 0.0
)
