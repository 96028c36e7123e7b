/*
 * Routes IronSource impression callbacks by their adFormat string. register() subscribes
 * notifyImpression, which skips interstitial and rewarded formats, passes banner data to
 * LevelPlayBannerHandler through the listener map, and warns on null data or an unmapped format.
 */
package com.drabenex.xmediator.mediation.levelplay

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.banner.LevelPlayBannerHandler
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.impressionData.ImpressionData

internal object LevelPlayImpressionDataHandler {

    /**
     * Keys are the SDK's adFormat values, so routing another format means adding an entry here.
     */
    private val impressionListeners = mutableMapOf<String, (ImpressionData) -> Unit>(
        "banner" to ::notifyBannerImpression,
    )

    fun register() {
        IronSource.addImpressionDataListener(::notifyImpression)
    }

    private fun notifyImpression(data: ImpressionData?) {
        // Null data makes both comparisons false, so it falls through to the null branch below.
        if (data?.adFormat == "interstitial" || data?.adFormat == "rewarded_video") {
            XMediatorLogger.debug(category = debugCategory) {
                "LevelPlayImpressionDataHandler - Impression will be handled by ad type"
            }
        } else if (data != null) {
            // invoke returns Unit, which is non-null, so the warning runs only when the map has no
            // entry for the format.
            impressionListeners[data.adFormat]?.invoke(data) ?: XMediatorLogger.warning(category = Category.LevelPlay) {
                "Unknown ad type: ${data.adFormat}"
            }
        } else {
            XMediatorLogger.warning(category = Category.LevelPlay) {
                "Impression data is null"
            }
        }
    }

    private fun notifyBannerImpression(data: ImpressionData) {
        LevelPlayBannerHandler.onAdImpression(data)
    }
}
