package adsmanager.core.api

/**
 * A banner's geometry as the game sees it: the creative's own size, the size it is displayed at
 * and its offset on screen.
 */
data class BannerAdSize(val creative: BannerDimensions, val displayed: BannerDimensions, val offset: BannerOffset) {

    /**
     * The twelve values in the order the game reads them: creative width, height, width px,
     * height px; then the same for the displayed size; then offset x, y, x px, y px.
     */
    fun toUnityArray(): DoubleArray = doubleArrayOf(
        creative.width, creative.height, creative.widthPx.toDouble(), creative.heightPx.toDouble(),
        displayed.width, displayed.height, displayed.widthPx.toDouble(), displayed.heightPx.toDouble(),
        offset.x, offset.y, offset.xPx.toDouble(), offset.yPx.toDouble(),
    )
}
