package adsmanager.core.api

import kotlin.math.roundToInt

/**
 * Size of a banner, in density-independent units and in pixels (the sibling of [BannerOffset]).
 */
data class BannerDimensions(val width: Double, val height: Double, val widthPx: Int, val heightPx: Int) {

    companion object {
        val ZERO: BannerDimensions = BannerDimensions(0.0, 0.0, 0, 0)

        /** Keeps the pixel values exact and divides by [density] for the dp values. */
        @JvmStatic
        fun ofPx(widthPx: Int, heightPx: Int, density: Float): BannerDimensions =
            BannerDimensions(widthPx / density.toDouble(), heightPx / density.toDouble(), widthPx, heightPx)

        /** Keeps the dp values exact; pixels are rounded to the nearest whole pixel. */
        @JvmStatic
        fun ofDp(width: Double, height: Double, density: Float): BannerDimensions =
            BannerDimensions(width, height, (width * density).roundToInt(), (height * density).roundToInt())
    }
}
