package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Configuration for Interstitial ad placement.
 */
@Serializable
data class InterstitialPlacementConfig(
    override val enabled: Boolean = true,
    override val maxImpressionsPerDay: Int = 10,
    override val maxImpressionsPerDayEnabled: Boolean = false,
    override val enabledOnFirstSession: Boolean = true,
    override val enabledForPayingUser: Boolean = false,
    override val triggerWhenBackFromBackground: Boolean = false,
    override val minTimeOnBackground: Int = 120,
    override val minIntervalBetweenImpressions: Int = 10,
    override val shouldResetImpressionTimer: Boolean = true,
    override val enableTimerBetweenImpressions: Boolean = false,
    override val adTypeSwapConfig: AdSwapConfig = AdSwapConfig(false),
    override val backToBackConfig: BackToBackConfig = BackToBackConfig(false),
    // Interstitial-specific properties
    val enableFallbackToRewarded: Boolean = true,
    val preferRewardedOverBackToBackConfig: PreferRewardedOverBackToBackConfig =
        PreferRewardedOverBackToBackConfig(),
    override val delayToShowAd: Int = 0,  // 0s default for Interstitial
    override val forceCloseEnabled: Boolean = false,  // disabled by default for Interstitial
    override val forceCloseDelaySeconds: Int = 35,
    override val forceCloseBlockedAdNetworkNames: List<String> = emptyList(),
    // Idle auto-show: after idleSeconds without input, optionally not while a finger is down.
    val triggerWhenIdle: Boolean = false,
    val idleSeconds: Int = 60,
    val idlePausesWhileTouching: Boolean = true,
) : IFullScreenPlacementConfig
