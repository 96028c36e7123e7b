/*
 * Holds the serializable switches and tunables for a duration-adjusted bid floor and derives
 * validated values from them. Raw fields stay exactly as decoded. Each resolved property maps its
 * field to a usable value and falls back to a default when the value is out of range.
 * anyParamClamped compares raw against resolved values to report whether any fallback happened,
 * though an empty decayShape is not counted even though it resolves to EXPONENTIAL. All members
 * read immutable fields, so they can be read in any order.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Wire-format configuration for the duration-adjusted bid floor.
 *
 * Switches:
 *
 * - `enabled` — the curve is active for this placement;
 * - `enabledForRewardedPlacement` — rewarded-placement opt-in;
 * - `shadowEvaluationEnabled` — evaluate the curve even when it is not enabled.
 *
 * Optional tunables: `exponentialHalfLifeSeconds` is the decay half-life
 * used by the exponential shape (default
 * [DEFAULT_EXPONENTIAL_HALF_LIFE_SECONDS] = 44s);
 * `backToBackExtraAdTimePenaltySeconds` is the per-ad penalty (default
 * [DEFAULT_BACK_TO_BACK_EXTRA_AD_TIME_PENALTY_SECONDS] = 0s); `decayShape`
 * selects the decay curve by its [DurationDecayShape] token (default
 * [DurationDecayShape.EXPONENTIAL]); `hyperbolicHalfLifeSeconds` is the
 * half-life used by the hyperbolic shape (default
 * [DEFAULT_HYPERBOLIC_HALF_LIFE_SECONDS] = 23s). Out-of-range values and
 * unrecognized `decayShape` strings fall back to the defaults through the
 * `resolved*` properties.
 */
@Serializable
data class DurationAdjustedConfig(
    val enabled: Boolean = false,
    val enabledForRewardedPlacement: Boolean = false,
    val shadowEvaluationEnabled: Boolean = false,
    val exponentialHalfLifeSeconds: Double = DEFAULT_EXPONENTIAL_HALF_LIFE_SECONDS,
    val backToBackExtraAdTimePenaltySeconds: Double = DEFAULT_BACK_TO_BACK_EXTRA_AD_TIME_PENALTY_SECONDS,
    val decayShape: String = DurationDecayShape.EXPONENTIAL.token,
    val hyperbolicHalfLifeSeconds: Double = DEFAULT_HYPERBOLIC_HALF_LIFE_SECONDS,
) {
    /** [enabled] or [shadowEvaluationEnabled] — whether to evaluate this configuration at all. */
    val isEvaluated: Boolean get() = enabled || shadowEvaluationEnabled

    /** [backToBackExtraAdTimePenaltySeconds] if within `[0, 30]`, else `0`. */
    internal val resolvedBackToBackExtraAdTimePenaltySeconds: Double
        get() = if (backToBackExtraAdTimePenaltySeconds in 0.0..30.0) {
            // Both bounds are inclusive, so 30.0 is kept and 30.5 resolves to 0.0. NaN fails the
            // range test and also resolves to 0.0.
            backToBackExtraAdTimePenaltySeconds
        } else {
            // Zero equals the default penalty, so a value out of range turns the penalty off
            // rather than capping it at 30.
            0.0
        }

    /** [exponentialHalfLifeSeconds] if `0` or within `[5, 600]`, else [DEFAULT_EXPONENTIAL_HALF_LIFE_SECONDS]. */
    internal val resolvedExponentialHalfLifeSeconds: Double
        get() = if (exponentialHalfLifeSeconds == 0.0 || exponentialHalfLifeSeconds in 5.0..600.0) {
            // Zero is accepted on its own even though it lies below 5. For example, 0.0 and 600.0
            // are kept, while 3.0 resolves to 44.0.
            exponentialHalfLifeSeconds
        } else {
            // A value out of range resolves to the default, which makes anyParamClamped true.
            DEFAULT_EXPONENTIAL_HALF_LIFE_SECONDS
        }

    /** [decayShape] resolved to a [DurationDecayShape]; unrecognized strings → [DurationDecayShape.EXPONENTIAL]. */
    internal val resolvedDecayShape: DurationDecayShape
        get() = DurationDecayShape.entries.firstOrNull { it.token == decayShape }
            ?: DurationDecayShape.EXPONENTIAL

    /** [hyperbolicHalfLifeSeconds] if `0` or within `[5, 600]`, else [DEFAULT_HYPERBOLIC_HALF_LIFE_SECONDS]. */
    internal val resolvedHyperbolicHalfLifeSeconds: Double
        get() = if (hyperbolicHalfLifeSeconds == 0.0 || hyperbolicHalfLifeSeconds in 5.0..600.0) {
            // This uses the same acceptance rule as the exponential half-life. For example, 700.0
            // resolves to 23.0.
            hyperbolicHalfLifeSeconds
        } else {
            DEFAULT_HYPERBOLIC_HALF_LIFE_SECONDS
        }

    /** `true` when any knob value differs from its resolved value. */
    internal val anyParamClamped: Boolean
        get() = resolvedExponentialHalfLifeSeconds != exponentialHalfLifeSeconds ||
            resolvedBackToBackExtraAdTimePenaltySeconds != backToBackExtraAdTimePenaltySeconds ||
            (decayShape.isNotEmpty() && resolvedDecayShape.token != decayShape) ||
            resolvedHyperbolicHalfLifeSeconds != hyperbolicHalfLifeSeconds

    /**
     * Every default lies inside its accepted range, so a config built only from defaults reports
     * anyParamClamped as false.
     */
    private companion object {
        const val DEFAULT_EXPONENTIAL_HALF_LIFE_SECONDS = 44.0
        const val DEFAULT_BACK_TO_BACK_EXTRA_AD_TIME_PENALTY_SECONDS = 0.0
        const val DEFAULT_HYPERBOLIC_HALF_LIFE_SECONDS = 23.0
    }
}
