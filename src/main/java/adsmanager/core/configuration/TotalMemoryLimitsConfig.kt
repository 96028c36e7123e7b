/*
 * Serializable per-ad-type memory tiers that turn total ad memory into a cap on cached ads, or
 * into no cap.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdType
import kotlinx.serialization.Serializable

@Serializable
data class TotalMemoryLimitsConfig(
    val enabled: Boolean = false,
    val interstitial: List<TotalMemoryLimitStep> = emptyList(),
    val rewarded: List<TotalMemoryLimitStep> = emptyList(),
) {
    // Picks the smallest step whose upper bound still covers the given memory; at least one ad is always allowed.
    fun maxCachedAds(adType: AdType, totalAdMemoryMb: Long): Int? {
        if (!enabled) return null
        val steps = when (adType) {
            AdType.INTERSTITIAL -> interstitial
            AdType.REWARDED -> rewarded
            // Banners have no tiers, so this config never caps them.
            AdType.BANNER -> return null
        }
        // For example, tiers 512 -> 2 and 1024 -> 4 at 700 MB give 4, but memory above every bound
        // gives null.
        return steps
            .filter { totalAdMemoryMb <= it.upToMb }
            .minByOrNull { it.upToMb }
            ?.maxCachedAds
            ?.coerceAtLeast(1)
    }
}
