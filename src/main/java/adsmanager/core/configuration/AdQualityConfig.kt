/*
 * Holds the settings for ad quality monitoring as one immutable, serializable value: a master
 * `enabled` flag, per-monitor switches, banner sampling, auto-redirect block and allow lists,
 * analytics toggles and reporting endpoint settings. Defaults leave the master flag, banner
 * monitoring, auto-redirect handling and reporting off.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional, and an empty
 * JSON object decodes to the defaults shown.
 */
@Serializable
data class AdQualityConfig(
    val enabled: Boolean = false,
    val enableWebViewMonitoring: Boolean = true,
    val enableExternalNavigationMonitoring: Boolean = true,
    val enableOverlayMonitoring: Boolean = true,
    val enableBannerMonitoring: Boolean = false,
    val enableBannerWebViewMonitoring: Boolean = true,
    val enableBannerAdNetworkSignals: Boolean = true,
    val enableBannerRefreshEvents: Boolean = true,
    val bannerMonitoringSamplingRate: Double = 1.0,
    val enableAutoRedirectDetection: Boolean = false,
    val enableAutoRedirectBlocking: Boolean = false,
    val autoRedirectBlocklist: List<String> = emptyList(),
    val autoRedirectAllowlist: List<String> = emptyList(),
    val enableAdvertiserReporting: Boolean = true,
    val enableAnalyticsAdvertisedAppFound: Boolean = true,
    val enableAnalyticsStoreNavigation: Boolean = true,
    val enableAnalyticsQualitySummary: Boolean = true,
    val enableReporting: Boolean = false,
    val reportingURL: String = "",
    val reportingTimeoutSeconds: Double = 10.0,
    val urlExtractionScript: String = "",
    val urlParsingPatternsWithSources: Map<String, String> = emptyMap()
)
