/*
 * Flattens a bid ceiling configuration into string key-value pairs for analytics events.
 */
package adsmanager.core.analytics

import adsmanager.core.configuration.BidCeilingAlgorithm
import adsmanager.core.configuration.BidCeilingConfig

data class BidCeilingParams(
    val bidCeilingConfig: BidCeilingConfig,
) {
    fun analyticsParams(): Map<String, String> = mutableMapOf(
        "bid_ceiling_enabled" to bidCeilingConfig.enabled.toString(),
        "bid_ceiling_algorithm" to bidCeilingConfig.algorithm.toString(),
        "bid_ceiling_base_ecpm" to bidCeilingConfig.baseEcpm.toString(),
        "bid_ceiling_multiplier" to bidCeilingConfig.multiplier.toString(),
    ).apply {
        // The fixed value is reported only for the ABSOLUTE algorithm, so any other algorithm
        // yields exactly four entries.
        if (bidCeilingConfig.algorithm == BidCeilingAlgorithm.ABSOLUTE) {
            put(
                "bid_ceiling_fixed_value",
                bidCeilingConfig.fixedValue.toString()
            )
        }
    }
}
