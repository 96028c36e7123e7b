/*
 * Turns one APS bid into a result, a latency and optional error text, then flattens them into
 * string parameters for analytics.
 */
package adsmanager.core.mediation.aps

/** Analytics-facing result of one APS bid. */
public data class ApsBidOutcome(
    public val result: ApsBidResult,
    public val latencyMs: Long,
    public val errorDescription: String? = null,
) {
    public fun analyticsParams(): Map<String, String> = buildMap {
        put("aps_bid_result", result.value)
        put("aps_bid_latency_ms", latencyMs.toString())
        // The error key is added only for non-blank text, so null, empty or whitespace
        // descriptions leave just two keys.
        if (!errorDescription.isNullOrBlank()) put("aps_bid_error", errorDescription)
    }

    public companion object {
        public val NOT_ATTEMPTED: ApsBidOutcome =
            ApsBidOutcome(result = ApsBidResult.NOT_ATTEMPTED, latencyMs = 0L)

        /**
         * Any bid that is not a success maps to ERROR.
         */
        public fun from(
            bid: ApsBid,
            latencyMs: Long,
        ): ApsBidOutcome =
            ApsBidOutcome(
                result = if (bid.isSuccess) ApsBidResult.RESPONSE else ApsBidResult.ERROR,
                latencyMs = latencyMs,
                errorDescription = bid.errorDescription,
            )
    }
}
