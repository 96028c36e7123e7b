/*
 * Holds serializable tuning values for cost-adjusted banner, interstitial and rewarded ads, with
 * defaults for absent fields, and derives a bounded displacement threshold.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
public data class CostAdjustedConfig(
    val bannerDisplacementPercentageThreshold: Double = 0.0,
    val bannerBufferSize: Int = 5,
    val bannerBufferEntryTtlSeconds: Double = 120.0,
    val bannerDurationCeilSeconds: Double = 600.0,
    val bannerDurationFloorSeconds: Double = 5.0,
    val bannerLoadGraceSeconds: Double = 5.0,
    val defaultInterstitialDurationSeconds: Double = 22.0,
    val defaultRewardedDurationSeconds: Double = 40.0,
    val durationTable: Map<String, Map<String, Double>> = emptyMap(),
    val durationTableVersion: String = "",
    val bannerAdjustedConfig: BannerAdjustedConfig = BannerAdjustedConfig(),
    val durationAdjustedConfig: DurationAdjustedConfig = DurationAdjustedConfig(),
) {
    /**
     * Values inside 0.0..2.0 inclusive pass through; anything else, including NaN, resolves to
     * 0.0, so 2.5 becomes 0.0.
     */
    public val resolvedBannerDisplacementPercentageThreshold: Double
        get() = if (bannerDisplacementPercentageThreshold in 0.0..2.0) bannerDisplacementPercentageThreshold else 0.0

    /**
     * True only when the fallback replaced the configured value, e.g. 2.5 gives true, while 0.0 or
     * 1.5 give false.
     */
    val bannerDisplacementPercentageThresholdClamped: Boolean
        get() = resolvedBannerDisplacementPercentageThreshold != bannerDisplacementPercentageThreshold
}
