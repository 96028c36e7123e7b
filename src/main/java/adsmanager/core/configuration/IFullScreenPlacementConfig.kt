package adsmanager.core.configuration

import adsmanager.core.api.AdNetwork

/**
 * The settings that interstitial and rewarded placements share: the show rules and the
 * strategies (swap, back-to-back, force close) that a placement allows.
 */
interface IFullScreenPlacementConfig {
    val enabled: Boolean
    val maxImpressionsPerDay: Int
    val maxImpressionsPerDayEnabled: Boolean
    val enabledOnFirstSession: Boolean
    val enabledForPayingUser: Boolean
    val triggerWhenBackFromBackground: Boolean
    val minTimeOnBackground: Int
    val minIntervalBetweenImpressions: Int
    val shouldResetImpressionTimer: Boolean
    val enableTimerBetweenImpressions: Boolean
    val adTypeSwapConfig: AdSwapConfig
    val backToBackConfig: BackToBackConfig
    val delayToShowAd: Int
    val forceCloseEnabled: Boolean
    val forceCloseDelaySeconds: Int
    val forceCloseBlockedAdNetworkNames: List<String>

    /** Whether an ad of [network] gets the force-close button here: enabled, and the network not blocked. */
    fun isForceCloseAllowed(network: AdNetwork): Boolean =
        forceCloseEnabled && forceCloseBlockedAdNetworkNames.none { AdNetwork.fromString(it) == network }
}
