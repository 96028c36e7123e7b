/*
 * Contract for a banner ad that supplies a view, loads into it, controls auto-refresh and takes
 * one listener. The defaults describe a fixed, non-adaptive slot with no creative info, no APS
 * outcome and no extra analytics.
 */
package adsmanager.core.mediation

import adsmanager.core.api.BannerDimensions
import adsmanager.core.mediation.aps.ApsBidOutcome
import android.view.ViewGroup

interface IWildBannerAd {
    fun adaptiveContentHeightPx(): Int? = null

    fun adaptiveContentWidthPx(): Int? = null

    fun destroy()

    fun displayedAd(): Any? = null

    val adUnitId: String

    val bannerFormatName: String get() = "BANNER"

    val creativeSize: BannerDimensions?

    val fixedSlotSize: BannerDimensions? get() = null

    /**
     * The default slot is 320 by 50 dp, matching the name returned by getBannerFormatName.
     */
    val formatSlotHeightDp: Double get() = 50.0

    val formatSlotWidthDp: Double get() = 320.0

    fun getLastApsBidOutcome(): ApsBidOutcome? = null

    val view: ViewGroup

    val isAdaptive: Boolean get() = false

    val isAutoRefreshActive: Boolean

    fun load()

    // The default returns a shared empty map rather than a new one per call.
    fun layoutAnalyticsParams(): Map<String, String> = emptyMap()

    fun onBannerAttached() {}

    fun onBannerDetached() {}

    fun removeListener()

    /**
     * The default ignores the width, so non-adaptive banners keep the fixed slot size.
     */
    fun setAdaptiveContentWidthDp(widthDp: Int) {}

    fun setBidCeiling(maxCpm: Double?) {}

    fun setListener(listener: IWildBannerAdListener)

    fun startAutoRefresh()

    fun stopAutoRefresh()
}
