/*
 * Holds one serializable set of ad SDK settings: the SDK key, interstitial, rewarded and banner ad
 * unit lists, and flags for logging, test devices, expired-ad reload, revenue handling and banner
 * refresh and smoothing.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Only sdkKey lacks a default, so decoding requires it. Fields left out of the input take the
 * defaults below. The key and the three ad unit lists are var and can be reassigned after
 * construction.
 */
@Serializable
data class MaxConfig(
    var sdkKey: String,
    var interstitialAdUnits: List<AdUnitConfig> = listOf(),
    var rewardedAdUnits: List<AdUnitConfig> = listOf(),
    var bannerAdUnits: List<AdUnitConfig> = listOf(),
    val verboseLogging: Boolean = false,
    val testDeviceAdvertisingIds: List<String> = listOf(),
    val filteredAdNetworks: List<String> = listOf(),
    val packageNameOverride: String? = null,
    val bannerViewabilityTrackingEnabled: Boolean = true,
    val muted: Boolean = false,
    val failAdDisplayIfDontKeepActivities: Boolean = false,
    val selectiveInitialization: Boolean = false,
    val observeExpiredAdReload: Boolean = true,
    val handleExpiredAdReload: Boolean = false,
    val useMaxShowState: Boolean = true,
    val dropRevenueWithoutNetworkName: Boolean = false,
    val bannerDisableAutoRetries: Boolean = false,
    val bannerRefreshSeconds: Int? = null,
    val bannerRecoverPausedRefresh: Boolean = true,
    val bannerSmoothingEnabled: Boolean = false,
    val bannerSmoothingDurationMs: Int = 300,
)
