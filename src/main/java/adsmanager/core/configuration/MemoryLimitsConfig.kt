/*
 * Serializable memory limits that combine total-memory and free-memory caps on cached ads per ad
 * type, plus a recheck interval that falls back to its default when set below one second.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdType
import kotlinx.serialization.Serializable

@Serializable
data class MemoryLimitsConfig(
    val recheckIntervalMs: Long = DEFAULT_RECHECK_INTERVAL_MS,
    val total: TotalMemoryLimitsConfig = TotalMemoryLimitsConfig(),
    val free: FreeMemoryLimitsConfig = FreeMemoryLimitsConfig()
) {
    /**
     * A configured 999 yields 30000, while exactly 1000 is kept as is.
     */
    fun effectiveRecheckIntervalMs(): Long =
        if (recheckIntervalMs >= MIN_INTERVAL_MS) recheckIntervalMs else DEFAULT_RECHECK_INTERVAL_MS

    /**
     * Returns the maximum number of cached ads for the given ad type under the current memory state.
     * Evaluates both total and free limits; returns the first active (enabled + matched) limit.
     *
     * @param totalMB Supplies the current total device memory.
     * @param freeMB  Supplies the current free device memory.
     * @return Maximum ads to cache, or null if no memory limits apply.
     */
    fun maxCachedAds(type: AdType, totalMB: () -> Number, freeMB: () -> Number): Int? {
        // Each memory supplier is only invoked when its limit is enabled, so a disabled limit
        // never triggers a memory lookup.
        val totalLimit = if (total.enabled) total.maxCachedAds(type, totalMB().toLong()) else null
        val freeLimit = if (free.enabled) free.maxCachedAds(type, freeMB().toLong()) else null

        // The total limit takes precedence: if total yields 2 and free yields 1, the result is 2,
        // and the free limit counts only when total gives null.
        return listOfNotNull(totalLimit, freeLimit).firstOrNull()
    }

    companion object {
        const val DEFAULT_RECHECK_INTERVAL_MS = 30_000L
        const val MIN_INTERVAL_MS = 1_000L
    }
}
