/*
 * Turns one duration-adjusted slot selection into a flat map of string analytics parameters.
 * Optional values are added only when present, config values are always added, and then each slot
 * contributes a pair of keys.
 */
package adsmanager.core.analytics

import java.util.Locale

/**
 * Snapshot of a duration-adjusted slot selection: the outcome, the
 * configuration it ran with and the per-slot scores. [analyticsParams]
 * flattens it into string parameters for analytics.
 */
public data class DurationAdjustedReport(
    val enabled: Boolean,
    var applied: Boolean,
    val swapEnabled: Boolean,
    val intIntEnabled: Boolean,
    val intRvEnabled: Boolean,
    val rvRvEnabled: Boolean,
    val decision: String,
    val reason: String,
    val servedSlots: List<String>,
    val championSlot: String?,
    val bundleScore: Double?,
    val bundleSlots: List<String>,
    val chainsEvaluated: Int,
    val backToBackWithRewardedEnabled: Boolean,
    val exponentialHalfLifeSeconds: Double,
    val decayShape: String,
    val hyperbolicHalfLifeSeconds: Double,
    val backToBackExtraAdTimePenaltySeconds: Double,
    val paramClamped: Boolean,
    /** Per-slot score table. */
    val slots: List<Slot>,
) {
    /**
     * One row in [slots]: the slot's name, its score and whether it was eligible.
     */
    public data class Slot(
        val name: String,
        val score: Double,
        val eligible: Boolean,
    )

    /**
     * Builds the analytics parameters for this report, in insertion order.
     *
     * The bundle score and the per-slot scores use a fixed 9-decimal format
     * (`Locale.ROOT`) rather than scientific notation.
     */
    @Suppress("SpellCheckingInspection")
    public fun analyticsParams(): Map<String, String> = buildMap {
        /**
         * An empty list leaves the key out entirely. Otherwise names are joined with a bare comma,
         * so ["a","b"] gives "a,b".
         */
        if (servedSlots.isNotEmpty()) {
            put("duration_adjusted_served_slots", servedSlots.joinToString(",") { it })
        }
        /**
         * A null champion or bundle score omits its key rather than writing "null".
         */
        championSlot?.let { put("duration_adjusted_champion_slot", it) }
        bundleScore?.let { put("duration_adjusted_bundle_score", fixed(it)) }
        if (bundleSlots.isNotEmpty()) {
            put("duration_adjusted_bundle_slots", bundleSlots.joinToString(",") { it })
        }
        /**
         * Always written, so zero chains appears as "0".
         */
        put("duration_adjusted_chains_evaluated", chainsEvaluated.toString())
        put(
            "duration_adjusted_back_to_back_with_rewarded_enabled",
            backToBackWithRewardedEnabled.toString(),
        )
        /**
         * Double.toString is used here, so very small or large values can appear in scientific
         * form, for example 0.0001 becomes "1.0E-4", unlike the fixed-format scores.
         */
        put(
            "duration_adjusted_config_exponential_half_life_seconds",
            exponentialHalfLifeSeconds.toString(),
        )
        put("duration_adjusted_config_decay_shape", decayShape)
        put(
            "duration_adjusted_config_hyperbolic_half_life_seconds",
            hyperbolicHalfLifeSeconds.toString(),
        )
        put(
            "duration_adjusted_config_back_to_back_extra_ad_time_penalty_seconds",
            backToBackExtraAdTimePenaltySeconds.toString(),
        )
        put("duration_adjusted_config_clamp_parameters", paramClamped.toString())
        /**
         * Keys are prefixed with the slot name. Two slots with the same name write the same keys,
         * and the later slot's values replace the earlier ones.
         */
        for (slot in slots) {
            put("${slot.name}_duration_adjusted_revenue", fixed(slot.score))
            put("${slot.name}_duration_adjusted_eligible", slot.eligible.toString())
        }
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator. 0.5 becomes "0.500000000", and anything
     * below 5e-10 in magnitude rounds to zero.
     */
    private fun fixed(value: Double): String = String.format(Locale.ROOT, "%.9f", value)
}
