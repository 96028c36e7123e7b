package adsmanager.core.analytics

import adsmanager.core.mediation.IWildFullScreenAd

/** One cached candidate as the opportunity events list it (all values as text). */
class AnalyticsSummedAd(ad: IWildFullScreenAd, ecpmMultiplier: Double) {
    val revenue: String = ad.getRevenue().toString()
    val adNetworkName: String = ad.getAdInfo()?.adNetworkName.orEmpty()
    val isReady: String = ad.isReady().toString()
    val adUnitId: String = ad.adUnitConfig.adUnitId
    val ecpmMultiplier: String = ecpmMultiplier.toString()
}
