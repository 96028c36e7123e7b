package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * The banner-adjusted strategy: whether it decides shows ([enabled]) or only runs in the shadow,
 * and how much the banner revenue displaced by a swap or a back-to-back chain weighs.
 */
@Serializable
data class BannerAdjustedConfig(
    val enabled: Boolean = false,
    val shadowEvaluationEnabled: Boolean = false,
    val swapMultiplier: Double = 1.0,
    val backToBackMultiplier: Double = 1.0,
) {
    /** [enabled] or [shadowEvaluationEnabled]: whether to evaluate this configuration at all. */
    val isEvaluated: Boolean get() = enabled || shadowEvaluationEnabled
}
