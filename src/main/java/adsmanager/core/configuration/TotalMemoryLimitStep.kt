/*
 * Serializable tier pairing a memory bound in megabytes with a cached-ad cap.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class TotalMemoryLimitStep(
    val upToMb: Long,
    val maxCachedAds: Int,
)
