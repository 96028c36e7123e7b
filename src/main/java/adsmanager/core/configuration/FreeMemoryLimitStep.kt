/*
 * Serializable step mapping a free-memory ceiling in MB to a cached-ad cap.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class FreeMemoryLimitStep(
    val upToMb: Long,
    val maxCachedAds: Int
)
