package adsmanager.core.api

/**
 * A placement's daily count and caps, with the outcome of each show rule as last evaluated by
 * the placement manager (all rules pass until evaluated).
 */
class PlacementState(
    val enabled: Boolean,
    val id: String,
    var dailyImpressionCount: Int,
    val maxImpressionsPerDay: Int,
    val maxImpressionsPerDayEnabled: Boolean,
    val adType: AdType,
) {
    var passesPayingUserRule: Boolean = true
    var passesFirstSessionRule: Boolean = true
    var passesShowedAdRecentlyRule: Boolean = true
    var passesDailyLimitRule: Boolean = true
}
