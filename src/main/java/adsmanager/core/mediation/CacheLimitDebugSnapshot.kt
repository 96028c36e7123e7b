/*
 * Per-ad-type cache limit values; maxCachedAds is nullable, unlike the others.
 */
package adsmanager.core.mediation

import adsmanager.core.api.AdType

data class CacheLimitDebugSnapshot(
    val adType: AdType,
    val enabled: Boolean,
    val maxCachedAds: Int?,
    val freeMemoryMb: Long,
    val recheckIntervalMs: Long,
)
