/*
 * Serializable refresh settings: foreground refresh is off by default, and the minimum interval
 * defaults to 300000 ms (five minutes).
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class ConfigRefreshConfig(
    val refreshOnForeground: Boolean = false,
    val minIntervalMs: Long = 5 * 60 * 1000L,
)
