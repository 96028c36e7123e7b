/*
 * Declares the read-only banner placement settings: whether banners run at all, in the first
 * session and for paying users, whether they show automatically or pause refresh during
 * full-screen ads, and the position, height, gaps, margins and delay that place them.
 */
package adsmanager.core.configuration

import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.BannerSpanFamily

/**
 * The configuration values that banner placement reads.
 */
interface IBannerPlacementConfig {
    val enabled: Boolean
    val enabledOnFirstSession: Boolean
    val enabledForPayingUser: Boolean
    val enableAutomaticDisplay: Boolean
    val pauseAutoRefreshDuringFullScreenAds: Boolean
    val automaticPosition: BannerAutoPosition
    val bannerHeightDp: Double
    val bannerEdgeGap: Double
    val sideBannerEdgeGap: Double
    val cornerWidthCapFraction: Double
    val avoidTappableInsets: Boolean
    val fullEdgeSpanFamily: BannerSpanFamily?
    val edgeMarginPoints: Double
    val edgeMarginPixels: Double
    val showDelaySeconds: Double
}
