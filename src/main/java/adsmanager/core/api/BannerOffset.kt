package adsmanager.core.api

/**
 * Offset related to a banner ad.
 *
 * @property x Horizontal offset in density-independent units.
 * @property y Vertical offset in density-independent units.
 * @property xPx Horizontal offset in pixels.
 * @property yPx Vertical offset in pixels.
 */
data class BannerOffset(val x: Double, val y: Double, val xPx: Int, val yPx: Int) {

    /**
     * ofPx keeps the pixel values exact and divides in Double: xPx 30 at density 1.5 gives x 20.0.
     * A density of 0 yields Infinity, or NaN for 0 px.
     */
    companion object {
        /** Offset with all components set to zero. */
        val ZERO: BannerOffset = BannerOffset(0.0, 0.0, 0, 0)

        /** Builds an offset from pixel values, deriving the matching Double fields from [xPx]/[yPx] divided by [density]. */
        fun ofPx(xPx: Int, yPx: Int, density: Float): BannerOffset =
            BannerOffset(xPx / density.toDouble(), yPx / density.toDouble(), xPx, yPx)
    }
}
