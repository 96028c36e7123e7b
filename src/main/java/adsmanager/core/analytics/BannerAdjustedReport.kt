/*
 * Holds one pick's banner-adjusted diagnostic fields and turns them into a flat string map for an
 * analytics event. Keys go in a fixed order: champions, reorder flags, gate results, both
 * multipliers, then revenue and eligibility for each present slot, prefixed by that slot's name.
 */
package adsmanager.core.analytics

/**
 * Per-pick banner_adjusted diagnostic report; [analyticsParams] flattens it into event parameters.
 */
data class BannerAdjustedReport(
    val enabled: Boolean,
    var applied: Boolean,
    val rewardedPlacement: Boolean,
    val basisUsable: Boolean,
    val decision: String,       // int | rv | b2b | no_fill | no_video
    val reason: String?,        // skip_no_banners | no_fill | legacy | null
    val servedSlots: List<String>,
    val championInterstitial: Int?,
    val championRewarded: Int?,
    val reorderFlippedInterstitial: Boolean?,
    val reorderFlippedRewarded: Boolean?,
    val swapGate: Boolean?,
    val backToBackGate: Boolean?,
    val swapMultiplier: Double,
    val backToBackMultiplier: Double,
    val slots: List<BannerAdjustedSlot>,
) {
    /**
     * Flat key/value map of the report's exposed fields.
     * Nullable individual fields are omitted, never written as empty strings; only present slots are included.
     */
    fun analyticsParams(): Map<String, String> {
        // LinkedHashMap keeps keys in insertion order, so the event parameters come out in the
        // order they are put.
        val out = LinkedHashMap<String, String>()
        // Null values are skipped, so an absent field adds no key at all; the two multipliers are
        // non-null and so are always written.
        fun put(key: String, value: String?) { if (value != null) out[key] = value }
        put("banner_adjusted_champion_interstitial", championInterstitial?.toString())
        put("banner_adjusted_champion_rewarded_video", championRewarded?.toString())
        put("banner_adjusted_reorder_interstitial", reorderFlippedInterstitial?.toString())
        put("banner_adjusted_reorder_rewarded_video", reorderFlippedRewarded?.toString())
        put("banner_adjusted_swap_gate_result", swapGate?.toString())
        put("banner_adjusted_b2b_gate_result", backToBackGate?.toString())
        put("banner_adjusted_config_swap_multiplier", swapMultiplier.toString())
        put("banner_adjusted_config_back_to_back_multiplier", backToBackMultiplier.toString())
        for (s in slots) {
            // An absent slot adds no keys, even if it carries a value or eligibility.
            if (!s.present) continue
            // For example, a REWARDED slot at index 0 with value 1.5 yields the key
            // "rewarded_0_banner_adjusted_revenue" with the value "1.5".
            put("${s.name}_banner_adjusted_revenue", s.value?.toString())
            put("${s.name}_banner_adjusted_eligible", s.eligible?.toString())
        }
        return out
    }

    companion object {
        // decision values
        const val DECISION_INT = "int"
        const val DECISION_RV = "rv"
        const val DECISION_B2B = "b2b"
        const val DECISION_NO_FILL = "no_fill"
        // reason values
        const val REASON_SKIP_NO_BANNERS = "skip_no_banners"
        /**
         * This is the same string as DECISION_NO_FILL, so check which field it came from.
         */
        const val REASON_NO_FILL = "no_fill"
        const val REASON_LEGACY = "legacy"
        @Suppress("unused") const val DECISION_NO_VIDEO = "no_video"
    }
}
