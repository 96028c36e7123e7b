package adsmanager.core.debug

/**
 * Snapshot of [WildlifeAdsManager] state for display in developer tools.
 */
data class SdkDebugState(
    val initialized: Boolean,
    val initializing: Boolean,
    val configSource: String,
    val degraded: Boolean,
    val configAgeMs: Long?,
    val showingFullScreenAd: Boolean,
    val playerId: String,
    val mediation: String,
    val interstitialReady: Boolean,
    val rewardedReady: Boolean,
    val forceConfigError: Boolean,
    val forceMediationError: Boolean,
    val userConsent: Boolean?,
)
