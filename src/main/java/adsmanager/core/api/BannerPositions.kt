package adsmanager.core.api

/**
 * Per-orientation position pair for [IWildlifeAdsManager.showBanner].
 *
 * Use [BannerPositions.all] to apply the same position across both orientations, or
 * construct directly to specify different sides for portrait and landscape.
 */
data class BannerPositions(
    val portrait: BannerAutoPosition,
    val landscape: BannerAutoPosition,
) {
    /**
     * all(p) equals BannerPositions(p, p), because data-class equality compares both orientation
     * fields.
     */
    companion object {
        /** Creates a [BannerPositions] that uses [position] for both portrait and landscape. */
        fun all(position: BannerAutoPosition) = BannerPositions(position, position)
    }
}
