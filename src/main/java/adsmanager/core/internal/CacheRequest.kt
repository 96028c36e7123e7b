/*
 * Records one load attempt of one ad unit for analytics. Constructor values fix what was asked
 * when the attempt starts, with startTimestamp taken from the wall clock at construction unless
 * passed in. The mutable fields below hold the outcome and stay at their null or false defaults
 * until set. The class defines no equality or copy of its own, so two requests with the same
 * values are still distinct objects.
 */
package adsmanager.core.internal

import adsmanager.core.analytics.BidCeilingParams
import adsmanager.core.analytics.BidFloorParams
import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.mediation.CreativeBlock
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.aps.ApsBidOutcome
import adsmanager.core.mediation.nefta.NeftaFloorSource
import adsmanager.core.mediation.nefta.NeftaInsightResult
import adsmanager.core.mediation.nefta.NeftaTrack
import java.util.UUID

/**
 * One load attempt of one ad unit, as analytics reports it: what was asked (floor, ceiling,
 * trigger, retry) and, once it ends, what came of it.
 *
 * @property ssid the mediation id the load went through.
 */
class CacheRequest(
    val adUnitId: String,
    val adType: AdType,
    val attemptId: UUID,
    val chainStartedAtMs: Long?,
    val ssid: String,
    val loadBehavior: LoadBehavior,
    val bidFloor: Double?,
    val bidFloorParams: BidFloorParams?,
    val rawEcpmInterstitialFloor: Double?,
    val bidCeiling: Double? = null,
    val bidCeilingParams: BidCeilingParams? = null,
    val startTimestamp: Long = System.currentTimeMillis(),
    val retryCount: Int = 0,
    val trigger: LoadTrigger? = null,
    val expiredCacheAttemptId: String? = null,
    val unitAttemptSeq: Int? = null,
    val backoffDelayMs: Long? = null,
    val loadOnClose: Boolean? = null,
    val floorRetryCount: Int? = null,
    val track: NeftaTrack? = null,
    val floorSource: NeftaFloorSource? = null,
    val insightResult: NeftaInsightResult? = null,
    val insightLatencyMs: Long? = null,
) {
    /**
     * Null until an outcome is recorded for this attempt.
     */
    var result: CacheResult? = null
    var finishTimestamp: Long? = null
    var adInfo: WildAdInfo? = null
    var revenue: Double? = null
    var provider: String? = null
    var error: AdError? = null
    var replacedExpiredAd: Boolean = false
    var apsBid: ApsBidOutcome? = null
    var creativeBlock: CreativeBlock? = null
    var creativeAnalysis: String? = null
    /**
     * The multipliers stay null when not set, which is distinct from a multiplier of 1.0.
     */
    var creativeMultiplier: Double? = null
    var adNetMultiplier: Double? = null
    var ecpmMultiplier: Double? = null
}
