package adsmanager.core.analytics

import adsmanager.core.api.AdType

/**
 * The parameters that every event of one ad view carries: the placement, the ad that fills it
 * and its floors. [customParams] are the game's own params for this view, sent beside them.
 */
data class AdsViewParams(
    val placementName: String,
    val placementAdType: AdType,
    val adNetworkName: String,
    val adUnitId: String,
    val adRevenue: Double,
    val mediationId: String,
    val uuid: String,
    val reportedAdType: AdType,
    val creativeId: String? = null,
    val ecpmBase: String? = null,
    val bidFloor: String? = null,
    val bidCeiling: String? = null,
    val bidFloorHistory: List<Double>? = null,
    val customParams: Map<String, String> = emptyMap(),
    val cacheAttemptId: String? = null,
) {
    /** The event parameters; a missing optional value is left out rather than sent as "null". */
    val dictionary: Map<String, String>
        get() = buildMap {
            put(AnalyticsParamKeys.PLACEMENT, placementName)
            put(AnalyticsParamKeys.PLACEMENT_AD_TYPE, placementAdType.stringValue)
            put(AnalyticsParamKeys.TYPE, reportedAdType.stringValue)
            put(AnalyticsParamKeys.PROVIDER, adNetworkName)
            put(AnalyticsParamKeys.AD_UNIT, adUnitId)
            put(AnalyticsParamKeys.REVENUE, adRevenue.toString())
            put(AnalyticsParamKeys.MEDIATION, mediationId)
            put(AnalyticsParamKeys.OPPORTUNITY_ID, uuid)
            creativeId?.let { put(AnalyticsParamKeys.CREATIVE_ID, it) }
            ecpmBase?.let { put(AnalyticsParamKeys.ECPM_BASE, it) }
            bidFloor?.let { put(AnalyticsParamKeys.BID_FLOOR, it) }
            bidCeiling?.let { put(AnalyticsParamKeys.BID_CEILING, it) }
            bidFloorHistory?.let { put(AnalyticsParamKeys.BID_FLOOR_HISTORY, it.joinToString(",")) }
            cacheAttemptId?.let { put(AnalyticsParamKeys.CACHE_ATTEMPT_ID, it) }
        }
}

/** The few parameters of a cache event that has no ad view behind it. */
data class AdsCommonParams(
    val mediation: String,
    val adType: AdType,
    val adUnitId: String?,
    val adNetworkName: String?,
    val revenue: Double?,
    val creativeId: String?,
) {
    val dictionary: Map<String, String>
        get() = buildMap {
            put(AnalyticsParamKeys.MEDIATION, mediation)
            put(AnalyticsParamKeys.TYPE, adType.stringValue)
            adUnitId?.let { put(AnalyticsParamKeys.AD_UNIT, it) }
            adNetworkName?.let { put(AnalyticsParamKeys.PROVIDER, it) }
            revenue?.let { put(AnalyticsParamKeys.REVENUE, it.toString()) }
            creativeId?.let { put(AnalyticsParamKeys.CREATIVE_ID, it) }
        }
}
