package adsmanager.core.configuration

import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.BannerFormat
import adsmanager.core.api.BannerSpanFamily
import kotlinx.serialization.Serializable

/**
 * Fields missing from serialized input take these defaults, so changing a default changes behavior
 * for configs that omit it; adaptiveBanner and bannerFormat are the only fields not from IBannerPlacementConfig.
 */
@Serializable
data class BannerPlacementConfig(
    override val enabled: Boolean = true,
    override val enableAutomaticDisplay: Boolean = false,
    override val automaticPosition: BannerAutoPosition = BannerAutoPosition.LEFT_RIGHT,
    override val enabledOnFirstSession: Boolean = true,
    override val enabledForPayingUser: Boolean = false,
    override val avoidTappableInsets: Boolean = true,
    override val sideBannerEdgeGap: Double = 2.0,
    override val bannerEdgeGap: Double = 0.0,
    override val bannerHeightDp: Double = 0.0,
    override val cornerWidthCapFraction: Double = 1.0,
    override val fullEdgeSpanFamily: BannerSpanFamily? = null,
    override val pauseAutoRefreshDuringFullScreenAds: Boolean = false,
    override val edgeMarginPoints: Double = 0.0,
    override val edgeMarginPixels: Double = 0.0,
    override val showDelaySeconds: Double = 0.0,
    val adaptiveBanner: Boolean = true,
    val bannerFormat: BannerFormat? = null,
) : IBannerPlacementConfig
