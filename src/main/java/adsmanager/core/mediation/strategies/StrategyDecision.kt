package adsmanager.core.mediation.strategies

/**
 * What a strategy concluded: the [strategy] that ran, its final [state] (may be `null`), the
 * [revenue] for the ads, and the [plan] to present (`null` when nothing is shown).
 *
 * @param authoritative whether the decision is authoritative.
 * @param withheld whether the strategy withheld its result.
 * @param score the priority value of the decision; defaults to [revenue].
 */
data class StrategyDecision @JvmOverloads constructor(
    val strategy: AdStrategy,
    val state: AdStrategyState?,
    val revenue: Double,
    val plan: ShowPlan?,
    val authoritative: Boolean = false,
    val withheld: Boolean = false,
    val score: Double = revenue,
) {
    /** True when there is a plan to present. */
    val isSuccessful: Boolean get() = plan != null
}
