/*
 * Picks a cached-ad cap for interstitial or rewarded ads from free memory using that type's steps;
 * returns null when disabled, for banners, or when free memory exceeds every step.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdType
import kotlinx.serialization.Serializable

@Serializable
data class FreeMemoryLimitsConfig(
    val enabled: Boolean = false,
    val interstitial: List<FreeMemoryLimitStep> = emptyList(),
    val rewarded: List<FreeMemoryLimitStep> = emptyList()
) {
    fun maxCachedAds(type: AdType, freeMemoryMb: Long): Int? {
        if (!enabled) return null

        val steps = when (type) {
            AdType.INTERSTITIAL -> interstitial
            AdType.REWARDED -> rewarded
            AdType.BANNER -> return null
        }

        // Smallest step whose upper bound still covers the given free memory
        val matchingStep = steps
            .filter { freeMemoryMb <= it.upToMb }
            .minByOrNull { it.upToMb }

        // Steps 512→2 and 1024→4 with 700 MB free give 4; a zero or negative cap becomes 1.
        return matchingStep
            ?.maxCachedAds
            ?.coerceAtLeast(1)
    }
}
