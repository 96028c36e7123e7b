/*
 * Describes one banner view chance for a placement, with a random id and creation time.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdType
import java.util.UUID

data class BannerViewOpportunity(
    val placementName: String,
) {
    val id: UUID = UUID.randomUUID()
    val timestamp = System.currentTimeMillis()
    val adType = AdType.BANNER
}
