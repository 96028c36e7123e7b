package adsmanager.core.mediation

/**
 * What a load attempt produced, as reported by the mediation adapter.
 *
 * @property hasFailure the load failed for any reason.
 * @property isConnectionError the failure was a connectivity error.
 * @property hasBidFloor the load produced a bid floor.
 * @property bidFloor the floor value itself, when known.
 */
public data class LoadOutcome(
    val hasFailure: Boolean,
    val isConnectionError: Boolean,
    val hasBidFloor: Boolean,
    val bidFloor: Double? = null,
    // The ad's actual winning eCPM for this load, when known; null otherwise.
    val ecpmBase: Double? = null,
    // The load-failure code, when known.
    val errorCode: String? = null,
    /**
     * Whether the reported bid floor should be preserved.
     */
    val preserveBidFloor: Boolean = false,
)
