/*
 * Summarises a serving decision as analytics parameters. It always sends both decision fields and
 * adds the reason and served slots only when they are present.
 */
package adsmanager.core.analytics

data class DecisionSummary(
    val decision: String,
    val legacyDecision: String,
    val reason: String?,
    val servedSlots: List<String>,
) {
    fun analyticsParams(): Map<String, String> =
        buildMap {
            put("decision", decision)
            put("legacy_decision", legacyDecision)

            reason?.let { reason ->
                put("decision_reason", reason)
            }

            // Slots are joined with commas and no spaces, so ["a","b"] gives "a,b"; an empty list
            // adds no key.
            if (servedSlots.isNotEmpty()) {
                put("ads_to_be_shown", servedSlots.joinToString(","))
            }
        }

    internal companion object {
        const val DURATION_ADJUSTED_REASON_PREFIX = "duration_adjusted_"
    }
}
