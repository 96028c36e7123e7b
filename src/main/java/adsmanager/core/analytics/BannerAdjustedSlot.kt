/*
 * Describes one candidate full-screen slot by ad type and index, with optional measured details;
 * its name is the key prefix the report uses for per-slot analytics parameters.
 */
package adsmanager.core.analytics

import adsmanager.core.api.AdType
import adsmanager.core.mediation.IWildFullScreenAd

data class BannerAdjustedSlot(
    val adType: AdType,
    val index: Int,
    val present: Boolean,
    val ad: IWildFullScreenAd? = null,
    val durationSeconds: Double? = null,
    val durationFromTable: Boolean? = null,
    val value: Double? = null,
    val eligible: Boolean? = null,
    val blacklisted: Boolean = false,
    val cacheAgeSeconds: Double? = null,
) {
    val name: String get() = name(adType, index)

    companion object {
        // Any type other than REWARDED maps to "interstitial"; for example, (REWARDED, 2) gives
        // "rewarded_2".
        fun name(type: AdType, index: Int): String =
            (if (type == AdType.REWARDED) "rewarded" else "interstitial") + "_$index"
    }
}
