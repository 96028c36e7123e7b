package adsmanager.core.mediation.strategies

/**
 * A banner's measured refresh basis. [usable] tells whether the measurement may be used;
 * [offsets] holds the candidate offset windows.
 */
data class BannerBasis(
    val meanRevenue: Double = 0.0,
    val refreshSeconds: Double = 0.0,
    val sampleCount: Int = 0,
    val usable: Boolean = false,
    val openGapSeconds: Double = 0.0,
    val closedRefreshSeconds: Double = 0.0,
    val offsets: List<Double> = emptyList(),
)
