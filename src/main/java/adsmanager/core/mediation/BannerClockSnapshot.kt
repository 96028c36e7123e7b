/*
 * Immutable record of banner clock status: pause sources, visible banners, revenue stamps, time
 * since last load, and buffer and duration settings.
 */
package adsmanager.core.mediation

import adsmanager.core.mediation.strategies.BannerBasis

data class BannerClockSnapshot(
    val pausedBy: List<String>,
    val visibleBanners: Int,
    val stamps: List<Stamp>,
    val secondsSinceLastBannerLoad: Double?,
    val loadGraceActive: Boolean,
    val basis: BannerBasis,
    val bufferSize: Int,
    val bannerBufferEntryTtlSeconds: Double,
    val bannerDurationFloorSeconds: Double,
    val bannerDurationCeilSeconds: Double,
) {
    /**
     * Pairs one revenue value with its age in seconds and an expired flag.
     */
    data class Stamp(
        val revenue: Double,
        val ageSeconds: Double,
        val expired: Boolean,
    )
}
