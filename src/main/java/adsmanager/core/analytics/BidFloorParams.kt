/*
 * Flattens a bid floor configuration into string analytics parameters. It reports only the
 * settings of the active algorithm, plus the shared zero-floor, fallback and user-floor settings.
 * The base eCPM calculation can be overridden at construction, so the reported value may differ
 * from the one in the config.
 */
package adsmanager.core.analytics

import adsmanager.core.configuration.BaseEcpmCalculation
import adsmanager.core.configuration.BidFloorAlgorithm
import adsmanager.core.configuration.BidFloorConfig

data class BidFloorParams(
    val bidFloorConfig: BidFloorConfig,
    val resolvedBaseEcpmCalculation: BaseEcpmCalculation = bidFloorConfig.baseEcpmCalculation,
) {
    /**
     * Every value is rendered with toString, so enums appear by constant name and lists in
     * bracketed form.
     */
    fun analyticsParams(): Map<String, String> = mutableMapOf(
        "bid_floor_enabled" to bidFloorConfig.enabled.toString(),
        "bid_floor_algorithm" to bidFloorConfig.algorithm.toString(),
        "bid_floor_base_ecpm_calculation" to resolvedBaseEcpmCalculation.toString(),
    ).apply {
        when (bidFloorConfig.algorithm) {
            BidFloorAlgorithm.CORRIDORS -> {
                put(
                    "bid_floor_corridor_optimize_enabled",
                    bidFloorConfig.corridorsBidFloorConfig.optimizeStartIndex.toString(),
                )
                // Reports the corridor list for the configured segment; if that segment has no
                // entry, the value is "[]".
                put(
                    "bid_floor_corridor_values",
                    (
                            bidFloorConfig.corridorsBidFloorConfig.corridors[
                                    bidFloorConfig.corridorsBidFloorConfig.segment
                            ] ?: emptyList()
                            ).toString(),
                )
            }

            BidFloorAlgorithm.DYNAMIC -> {
                put(
                    "bid_floor_dynamic_gain",
                    bidFloorConfig.dynamicBidFloorConfig.gain.toString()
                )
                put(
                    "bid_floor_dynamic_decay",
                    bidFloorConfig.dynamicBidFloorConfig.decay.toString()
                )
                put(
                    "bid_floor_dynamic_max_retries",
                    bidFloorConfig.dynamicBidFloorConfig.maxRetries.toString(),
                )
            }
        }
        // Reported for every algorithm, after the algorithm-specific entries.
        put(
            "bid_floor_allow_zero",
            bidFloorConfig.allowZeroBidFloor.toString()
        )
        with(bidFloorConfig.defaultBaseEcpmConfig) {
            put(
                "bid_floor_static_fallback_enabled",
                staticEcpmFallbackConfig.enabled.toString()
            )
            put(
                "bid_floor_default_previous_session_fallback",
                previousSessionFallback.toString()
            )
            // Added only when a first-attempt gain is present, and converted to Double before
            // formatting.
            getValidFirstAttemptGain()?.let {
                put("bid_floor_default_first_attempt_gain", it.toDouble().toString())
            }
        }

        with(bidFloorConfig.ecpmUserFloorConfig) {
            put("bid_floor_ecpm_user_floor_enabled", enabled.toString())
            // When the user floor is disabled, only its enabled flag is sent and the four detail
            // keys are omitted.
            if (enabled) {
                put("bid_floor_ecpm_user_floor_percentile", percentile.toString())
                put("bid_floor_ecpm_user_floor_min_show_percentage", minShowPercentage.toString())
                put("bid_floor_ecpm_user_floor_min_history", minHistory.toString())
                put("bid_floor_ecpm_user_floor_list_size", listSize.toString())
            }
        }
    }
}
