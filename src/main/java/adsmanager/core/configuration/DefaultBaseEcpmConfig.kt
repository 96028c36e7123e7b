/*
 * Serializable fallback settings for base eCPM, with defaults so missing fields still decode, plus
 * a check that filters the optional first-attempt gain.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * DefaultBaseEcpm configuration for fallback strategies.
 */
@Serializable
data class DefaultBaseEcpmConfig(
    val previousSessionFallback: PreviousSessionFallback = PreviousSessionFallback.LAST_IMPRESSION,
    val previousSessionMultiplier: Double = 1.0,
    val staticEcpmFallbackConfig: StaticEcpmFallbackConfig = StaticEcpmFallbackConfig(),
    val firstAttemptGain: Double? = null,
) {
    /** Returns a valid firstAttemptGain, or null if invalid (must be positive and finite). */
    internal fun getValidFirstAttemptGain(): Double? {
        // An absent gain short-circuits to null.
        val gain = firstAttemptGain ?: return null
        // For example, 1.5 passes, while 0.0, -2.0, NaN and infinity all give null.
        return if (gain.isFinite() && gain > 0) gain else null
    }
}
