package adsmanager.core.mediation.nefta

import adsmanager.core.mediation.IWildFullScreenAd
import kotlinx.coroutines.Job

/**
 * NeftaLoadCoordinator's scheduling state for one registered ad unit; read and written under the
 * coordinator's lock. A unit that can carry a bid floor runs on the optimized track.
 */
internal class NeftaUnit(val registered: IWildFullScreenAd) {
    val track: NeftaTrack =
        if (registered.adUnitConfig.isEnabledWithBidFloor) NeftaTrack.OPTIMIZED else NeftaTrack.BACKFILL

    var state: NeftaUnitState = NeftaUnitState.IDLE

    // Error code of the last skip or failure; null after a success.
    var lastSkipCode: String? = null
    var failedAttempts: Int = 0

    // Failures in a row that ran on the fallback floor.
    var floorFallbackRun: Int = 0

    // The delay of the last scheduled retry, as snapshots report it.
    var retryDelayMs: Long = 0L

    // The same delay, handed to the next start as its backoff and then zeroed.
    var retryWaitDelayMs: Long = 0L

    // A provider-paced delay that the next retry uses instead of the plan's.
    var embeddedBackoffMs: Long = 0L
    var retryTimer: Job? = null
    var releasedFromHold: Boolean = false
    var creativeBlockPending: Boolean = false
    var attemptSeq: Int = 0
    var chainStartedAtMs: Long? = null

    fun networkAdUnitId(): String = registered.adUnitConfig.adUnitId
}
