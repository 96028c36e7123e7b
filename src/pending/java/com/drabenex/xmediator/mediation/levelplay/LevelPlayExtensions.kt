/*
 * Bridges the mediation core and the LevelPlay/IronSource SDK: revenue values are scaled to
 * per-thousand figures, core banner sizes map to LevelPlay sizes, and price floors and the test
 * suite go straight to the static IronSource API.
 */
package com.drabenex.xmediator.mediation.levelplay

import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterImpressionInfo
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.WaterfallConfiguration
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize

/**
 * Scales per-impression revenue to per-thousand, so a revenue of 0.002 gives 2.0.
 */
internal val LevelPlayAdInfo.ecpm: Float
    get() = (revenue * 1000).toFloat()

/**
 * A null receiver yields an empty map, while 1.5f yields a one-entry map under "reported_ecpm".
 */
internal fun Float?.toExtrasMap() = this?.let { mapOf("reported_ecpm" to this) } ?: emptyMap()

internal fun setPriceFloorForAdType(adType: IronSource.AD_UNIT, priceFloor: Double?) {
    // A null floor installs an empty configuration, which replaces any floor set earlier for the
    // same ad unit.
    val configuration = if (priceFloor != null) {
        XMediatorLogger.debug(category = debugCategory) { "Setting price floor $priceFloor for adType: ${adType.name}" }
        WaterfallConfiguration.builder()
            .setFloor(priceFloor)
            .build()
    } else {
        XMediatorLogger.debug(category = debugCategory) { "Removing price floor for adType: ${adType.name}" }
        WaterfallConfiguration.empty()
    }
    IronSource.setWaterfallConfiguration(configuration, adType)
}

/**
 * Any size other than the three listed falls back to the standard banner.
 */
internal fun BannerSize.toLevelPlayAdSize(): LevelPlayAdSize = when (this) {
    BannerSize.Phone -> LevelPlayAdSize.BANNER
    BannerSize.Tablet -> LevelPlayAdSize.LEADERBOARD
    BannerSize.Mrec -> LevelPlayAdSize.MEDIUM_RECTANGLE
    else -> LevelPlayAdSize.BANNER
}

/**
 * Missing revenue counts as zero, and other values are scaled by 1000 in the same way as ecpm.
 */
internal fun ImpressionData.toAdapterImpressionInfo(): AdapterImpressionInfo = AdapterImpressionInfo(
    revenue = ((revenue?.toFloat() ?: 0f) * 1000f),
    extras = mapOf(
        "reported_sub_network" to adNetwork,
    )
)

internal fun openIntegrationTestSuite(context: Context) {
    IronSource.launchTestSuite(context.applicationContext)
}
