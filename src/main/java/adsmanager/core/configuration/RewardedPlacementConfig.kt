/*
 * Holds the settings for a rewarded full-screen ad placement, fulfilling
 * IFullScreenPlacementConfig and adding two rewarded-only fields. Because it is @Serializable,
 * kotlinx.serialization can decode it, and any field missing from the input takes its constructor
 * default.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a no-argument call yields a complete config.
 * enableFallbackToInterstitial and delayToTriggerRewardCallback are the only properties not
 * overridden from the interface.
 */
@Serializable
data class RewardedPlacementConfig(
    override val enabled: Boolean = true,
    override val maxImpressionsPerDay: Int = 10,
    override val maxImpressionsPerDayEnabled: Boolean = false,
    override val enabledOnFirstSession: Boolean = true,
    override val enabledForPayingUser: Boolean = true,
    override val triggerWhenBackFromBackground: Boolean = false,
    override val minTimeOnBackground: Int = 120,
    override val minIntervalBetweenImpressions: Int = 10,
    override val shouldResetImpressionTimer: Boolean = true,
    override val enableTimerBetweenImpressions: Boolean = false,
    override val adTypeSwapConfig: AdSwapConfig = AdSwapConfig(
        true,
        SwapThresholdType.PERCENTAGE,
        0.0,
        0.0
    ),
    override val backToBackConfig: BackToBackConfig = BackToBackConfig(false),
    val enableFallbackToInterstitial: Boolean = true,
    val delayToTriggerRewardCallback: Int = 0,
    override val delayToShowAd: Int = 0,
    override val forceCloseEnabled: Boolean = false,
    override val forceCloseDelaySeconds: Int = 35,
    override val forceCloseBlockedAdNetworkNames: List<String> = emptyList()
) : IFullScreenPlacementConfig
