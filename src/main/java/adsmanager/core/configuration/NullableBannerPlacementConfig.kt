/*
 * Merges a sparse, serializable set of banner placement settings onto a complete
 * BannerPlacementConfig and yields a new, fully populated config. The base config supplies every
 * value the overlay leaves unset, so an overlay decoded from partial data can tune a few settings
 * without restating the rest.
 */
package adsmanager.core.configuration

import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.BannerFormat
import adsmanager.core.api.BannerSpanFamily
import kotlinx.serialization.Serializable

/**
 * Partial overlay for [BannerPlacementConfig]: every field is optional, and
 * fields left `null` fall back to the base config in [toConfig].
 *
 * [adaptiveBanner] is not applied by [toConfig]; the base config's value is kept.
 */
@Serializable
data class NullableBannerPlacementConfig(
    val enabled: Boolean? = null,
    val enableAutomaticDisplay: Boolean? = null,
    val automaticPosition: BannerAutoPosition? = null,
    val enabledOnFirstSession: Boolean? = null,
    val enabledForPayingUser: Boolean? = null,
    val avoidTappableInsets: Boolean? = null,
    val sideBannerEdgeGap: Double? = null,
    val bannerEdgeGap: Double? = null,
    val bannerHeightDp: Double? = null,
    val cornerWidthCapFraction: Double? = null,
    val fullEdgeSpanFamily: BannerSpanFamily? = null,
    val pauseAutoRefreshDuringFullScreenAds: Boolean? = null,
    val edgeMarginPoints: Double? = null,
    val edgeMarginPixels: Double? = null,
    val bannerFormat: BannerFormat? = null,
    val showDelaySeconds: Double? = null,
    val adaptiveBanner: Boolean? = null
) {
    /**
     * Builds a new BannerPlacementConfig field by field and leaves the base unchanged. Only null
     * falls back to the base, so an explicit false or 0.0 in the overlay overrides it. An overlay
     * with every field null, as from default construction, returns values equal to the base.
     */
    fun toConfig(config: BannerPlacementConfig): BannerPlacementConfig {
        // Edge margins override together: if either is set, the unset one becomes 0.0.
        val hasEdgeOverrides = edgeMarginPoints != null || edgeMarginPixels != null
        // Edge margin example: the base has points 4.0 and pixels 12.0, and the overlay sets only
        // edgeMarginPoints = 8.0. The result has points 8.0 and pixels 0.0, not 12.0. If neither
        // margin is set, both base values 4.0 and 12.0 are kept.
        return BannerPlacementConfig(
            enabled = enabled ?: config.enabled,
            enableAutomaticDisplay = enableAutomaticDisplay ?: config.enableAutomaticDisplay,
            automaticPosition = automaticPosition ?: config.automaticPosition,
            enabledOnFirstSession = enabledOnFirstSession ?: config.enabledOnFirstSession,
            enabledForPayingUser = enabledForPayingUser ?: config.enabledForPayingUser,
            avoidTappableInsets = avoidTappableInsets ?: config.avoidTappableInsets,
            sideBannerEdgeGap = sideBannerEdgeGap ?: config.sideBannerEdgeGap,
            bannerEdgeGap = bannerEdgeGap ?: config.bannerEdgeGap,
            bannerHeightDp = bannerHeightDp ?: config.bannerHeightDp,
            cornerWidthCapFraction = cornerWidthCapFraction ?: config.cornerWidthCapFraction,
            fullEdgeSpanFamily = fullEdgeSpanFamily ?: config.fullEdgeSpanFamily,
            pauseAutoRefreshDuringFullScreenAds =
                pauseAutoRefreshDuringFullScreenAds ?: config.pauseAutoRefreshDuringFullScreenAds,
            edgeMarginPoints = if (hasEdgeOverrides) edgeMarginPoints ?: 0.0 else config.edgeMarginPoints,
            edgeMarginPixels = if (hasEdgeOverrides) edgeMarginPixels ?: 0.0 else config.edgeMarginPixels,
            bannerFormat = bannerFormat ?: config.bannerFormat,
            showDelaySeconds = showDelaySeconds ?: config.showDelaySeconds,
            adaptiveBanner = config.adaptiveBanner
        )
    }
}
