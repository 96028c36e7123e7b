/*
 * Immutable record of one ad unit's load status: its lifecycle state, retry counters and last
 * delay, last error codes and prices, per-unit load flags, and readiness.
 */
package adsmanager.core.mediation

import adsmanager.core.api.AdType

data class AdUnitLoadStateSnapshot(
    val adUnitId: String,
    val adType: AdType,
    val state: State,

    val retryCount: Int?,
    val floorRetryCount: Int?,
    val lastRetryDelayMs: Long?,
    val retryIsPerUnit: Boolean,

    val lastErrorCode: String?,
    val lastMediationErrorCode: String?,
    val lastBidFloor: Double?,
    val lastEcpm: Double?,

    val isEnabledWithBidFloor: Boolean,
    val disableMaxAutoRetries: Boolean,
    val disableMaxB2bLoad: Boolean,

    val isReady: Boolean,
    val isHeldByCacheLimit: Boolean = false,
) {
    enum class State {
        IDLE,
        QUEUED,
        LOADING,
        RETRYING,
        FAILED,
        READY;

        /**
         * True only for RETRYING and FAILED, so a unit that is still retrying counts as failing.
         */
        val isFailure: Boolean
            get() = this == RETRYING || this == FAILED
    }
}
