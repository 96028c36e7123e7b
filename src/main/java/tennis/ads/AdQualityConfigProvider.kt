/*
 * Adapts an AdQualityConfig to the kit's AdQualityConfigurationProvider interface. Most answers
 * read the matching field of the config held here each time the kit asks. Banner monitoring and
 * both redirect pattern lists are the exception: they come from constructor arguments that the
 * caller works out beforehand, so they stay fixed for the life of this provider.
 */
package tennis.ads

import adsmanager.core.adqualitykit.config.AdQualityConfigurationProvider
import adsmanager.core.configuration.AdQualityConfig

/**
 * Hands the SDK's ad quality config to the kit: each kit switch reads its config flag, banner
 * monitoring is the sampled decision, and the redirect lists are the patterns that compiled.
 */
class AdQualityConfigProvider(
    private val config: AdQualityConfig,
    private val monitorsBanners: Boolean,
    private val blocklist: List<String>,
    private val allowlist: List<String>,
) : AdQualityConfigurationProvider {
    override fun isEnabled() = config.enabled
    override fun isAnalyticsQualitySummaryEnabled() = config.enableAnalyticsQualitySummary
    override fun isAnalyticsAdvertisedAppFoundEnabled() = config.enableAnalyticsAdvertisedAppFound
    override fun isAnalyticsStoreNavigationEnabled() = config.enableAnalyticsStoreNavigation
    /**
     * Answers the constructor flag rather than a config field, so the kit sees only the decision
     * that was passed in.
     */
    override fun isBannerMonitoringEnabled() = monitorsBanners
    override fun isBannerAdNetworkSignalsEnabled() = config.enableBannerAdNetworkSignals
    override fun isBannerRefreshEventsEnabled() = config.enableBannerRefreshEvents
    override fun isWebViewMonitoringEnabled() = config.enableWebViewMonitoring
    override fun isBannerWebViewMonitoringEnabled() = config.enableBannerWebViewMonitoring
    override fun isOverlayMonitoringEnabled() = config.enableOverlayMonitoring
    override fun isExternalNavigationMonitoringEnabled() = config.enableExternalNavigationMonitoring
    override fun isAutoRedirectDetectionEnabled() = config.enableAutoRedirectDetection
    override fun isAutoRedirectBlockingEnabled() = config.enableAutoRedirectBlocking
    override fun isAdvertiserReportingEnabled() = config.enableAdvertiserReporting
    /**
     * The script and the patterns with their sources pass through unchanged; this class neither
     * checks nor compiles them.
     */
    override fun getUrlExtractionScript() = config.urlExtractionScript
    override fun getUrlParsingPatternsWithSources() = config.urlParsingPatternsWithSources
    /**
     * Both lists come from the constructor, not from config, and are returned as given, so an
     * empty list reaches the kit as empty.
     */
    override fun getAutoRedirectAllowlistPatterns() = allowlist
    override fun getAutoRedirectBlocklistPatterns() = blocklist
}
