/*
 * Builds a placement's effective rewarded settings from a sparse, deserialized overlay. Every
 * field defaults to null, so a key missing from the placement's JSON decodes to null and later
 * falls through to the global RewardedPlacementConfig given to toConfig. The overlay's fields are
 * vals and are only read. Besides the settings it shares with interstitials, it carries the
 * rewarded-only enableFallbackToInterstitial and delayToTriggerRewardCallback values.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Per-placement overlay for [RewardedPlacementConfig]: fields left null take the global config's
 * value in [toConfig].
 */
@Serializable
data class NullableRewardedPlacementConfig(
    val enabled: Boolean? = null,
    val maxImpressionsPerDay: Int? = null,
    val maxImpressionsPerDayEnabled: Boolean? = null,
    val enabledOnFirstSession: Boolean? = null,
    val enabledForPayingUser: Boolean? = null,
    val triggerWhenBackFromBackground: Boolean? = null,
    val minTimeOnBackground: Int? = null,
    val minIntervalBetweenImpressions: Int? = null,
    val shouldResetImpressionTimer: Boolean? = null,
    val enableTimerBetweenImpressions: Boolean? = null,
    val adTypeSwapConfig: AdSwapConfig? = null,
    val backToBackConfig: BackToBackConfig? = null,
    val enableFallbackToInterstitial: Boolean? = null,
    val delayToTriggerRewardCallback: Int? = null,
    val delayToShowAd: Int? = null,
    val forceCloseEnabled: Boolean? = null,
    val forceCloseDelaySeconds: Int? = null,
    val forceCloseBlockedAdNetworkNames: List<String>? = null,
) {
    /**
     * Each field is resolved on its own with the elvis operator, so only null falls back: an
     * overlay false, 0 or empty forceCloseBlockedAdNetworkNames overrides the global value.
     * adTypeSwapConfig and backToBackConfig are replaced whole, never merged field by field.
     * Example: an overlay forceCloseEnabled = false over a global true gives false, and a null
     * delayToShowAd over a global 2 gives 2.
     */
    fun toConfig(config: RewardedPlacementConfig): RewardedPlacementConfig = RewardedPlacementConfig(
        enabled = enabled ?: config.enabled,
        maxImpressionsPerDay = maxImpressionsPerDay ?: config.maxImpressionsPerDay,
        maxImpressionsPerDayEnabled = maxImpressionsPerDayEnabled ?: config.maxImpressionsPerDayEnabled,
        enabledOnFirstSession = enabledOnFirstSession ?: config.enabledOnFirstSession,
        enabledForPayingUser = enabledForPayingUser ?: config.enabledForPayingUser,
        triggerWhenBackFromBackground = triggerWhenBackFromBackground ?: config.triggerWhenBackFromBackground,
        minTimeOnBackground = minTimeOnBackground ?: config.minTimeOnBackground,
        minIntervalBetweenImpressions = minIntervalBetweenImpressions ?: config.minIntervalBetweenImpressions,
        shouldResetImpressionTimer = shouldResetImpressionTimer ?: config.shouldResetImpressionTimer,
        enableTimerBetweenImpressions = enableTimerBetweenImpressions ?: config.enableTimerBetweenImpressions,
        adTypeSwapConfig = adTypeSwapConfig ?: config.adTypeSwapConfig,
        backToBackConfig = backToBackConfig ?: config.backToBackConfig,
        enableFallbackToInterstitial = enableFallbackToInterstitial ?: config.enableFallbackToInterstitial,
        delayToTriggerRewardCallback = delayToTriggerRewardCallback ?: config.delayToTriggerRewardCallback,
        delayToShowAd = delayToShowAd ?: config.delayToShowAd,
        forceCloseEnabled = forceCloseEnabled ?: config.forceCloseEnabled,
        forceCloseDelaySeconds = forceCloseDelaySeconds ?: config.forceCloseDelaySeconds,
        forceCloseBlockedAdNetworkNames = forceCloseBlockedAdNetworkNames ?: config.forceCloseBlockedAdNetworkNames,
    )
}
