/*
 * Turns the banner-adjusted debug snapshot's clock into overlay text, gated by the banner monitor
 * debug preference.
 */
package adsmanager.core.debug

import adsmanager.core.WildlifeAdsManager
import android.content.Context

/** The banner monitor overlay: the banner clock that the banner-adjusted strategy reads. */
object BannerMonitorPanel : MonitorPanel("Banner monitor", 280) {
    override fun isEnabled(context: Context) = DebugPreferences.INSTANCE.isBannerMonitorEnabled(context)

    override fun describe(manager: WildlifeAdsManager): String {
        // A null snapshot returns the fallback text early, so the lines below always have a clock.
        val clock = manager.getBannerAdjustedDebugSnapshot()?.clock ?: return "no banner data"
        // Empty pause lists and a missing last-load time print a dash, and expired stamps are left
        // out of the live count.
        return "visible banners: ${clock.visibleBanners}\n" +
            "paused by: ${clock.pausedBy.ifEmpty { listOf("—") }.joinToString()}\n" +
            "since last load: ${clock.secondsSinceLastBannerLoad ?: "—"} s\n" +
            "revenue stamps: ${clock.stamps.count { !it.expired }} live of ${clock.bufferSize}"
    }
}
