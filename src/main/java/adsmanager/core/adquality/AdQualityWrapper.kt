/*
 * Bridges the ad-quality kit to the SDK. It forwards kit logs and kit analytics events into the
 * SDK's logger and analytics paths, pushes each new configuration into the kit, and hands
 * full-screen and banner ads to the kit for monitoring. Configuration changes and the
 * mediation-start signal both feed startMonitoringIfServed, which starts kit monitoring once, and
 * only after both have happened with the feature enabled. Every kit call is wrapped in failureOf,
 * so a kit exception becomes an error log instead of reaching the caller. Invalid sampling rates
 * and regex patterns are reported once each, then replaced or dropped.
 */
package adsmanager.core.adquality

import adsmanager.core.adqualitykit.AdQualityLogLevel
import adsmanager.core.adqualitykit.AdQualityLogger
import adsmanager.core.adqualitykit.AdQualityManager
import adsmanager.core.adqualitykit.models.AdQualityAdType
import adsmanager.core.analytics.AdOpportunityParams
import adsmanager.core.analytics.AdsViewParams
import adsmanager.core.analytics.BannerViewOpportunity
import adsmanager.core.analytics.DebugAnalyticsEvent
import adsmanager.core.analytics.DebugAnalyticsEventStore
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.AdType
import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.AdQualityConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.telemetry.TelemetrySampler
import adsmanager.core.utils.WildLogger

import android.app.Activity
import android.content.Context
import android.view.View

import java.math.BigDecimal
import java.math.BigInteger

import tennis.ads.AdQualityConfigProvider

/**
 * State is shared between the config path and the ad callbacks. The config and banner flag are
 * volatile, and the start flags are guarded by monitoringStartLock.
 */
internal class AdQualityWrapper(
    private val context: Context,
    wrapper: IPlatformWrapper,
    private val analytics: IAnalyticsReporter?,
    private val manager: AdQualityManager,
    private val reporter: IAdQualityReporter,
    private val bannerSampler: TelemetrySampler
) : IAdQualityMonitor {
    /**
     * Wires in the shared kit manager, a new reporter and a new sampler. Its reporter parameter
     * becomes analytics, not the ad-quality reporter.
     */
    constructor(context: Context, wrapper: IPlatformWrapper, reporter: IAnalyticsReporter?) : this(
        context,
        wrapper,
        reporter,
        AdQualityManager.shared,
        AdQualityReporter(),
        TelemetrySampler()
    )

    /**
     * This block runs before the fields declared below are initialized, so both callbacks go only
     * to companion functions and constructor values, never to instance state. The reporter gets a
     * default config so it holds one before the first onConfigurationChanged.
     */
    init {
        AdQualityLogger.setSink { level, message -> log(level, message) }
        reporter.onConfigurationChanged(AdQualityConfig())
        manager.setAnalyticsHandler { event, params -> sendAnalytics(wrapper, reporter, event, params) }
    }

    /**
     * Set by onMediationStarting. Monitoring cannot start until it is true.
     */
    private var isMediationStarting = false
    private val monitoringStartLock = Any()
    /**
     * Set before setupMonitoring is attempted, so a failed start is logged once and never retried.
     */
    private var isMonitoringStarted = false
    @Volatile var adQualityConfig: AdQualityConfig = AdQualityConfig()
        private set
    @Volatile var monitorsBanners: Boolean = false
        private set
    /**
     * Already-reported bad rates. Boxed Double equality makes repeated NaN values count as one
     * entry.
     */
    private val reportedInvalidSamplingRates = mutableSetOf<Double>()
    /**
     * Keys join the field and the pattern with a NUL character, so the same bad pattern in both
     * lists is reported once for each list.
     */
    private val reportedInvalidPatterns = mutableSetOf<String>()

    override fun setIdentity(identity: String, anonymousId: String) {
        reporter.setIdentity(identity, anonymousId)
    }

    override fun onConfigurationChanged(config: WildAdsConfig) {
        val qualityConfig = config.adQualityConfig
        adQualityConfig = qualityConfig
        reporter.onConfigurationChanged(qualityConfig)
        // Sampling is redrawn on every config change, so a device can move in or out of banner
        // monitoring when config is reapplied. A bad rate such as 1.5 is replaced by the default
        // before sampling.
        monitorsBanners = qualityConfig.enableBannerMonitoring &&
            bannerSampler.isSampledIn(validSamplingRate(qualityConfig.bannerMonitoringSamplingRate))
        val provider = AdQualityConfigProvider(
            config = qualityConfig,
            monitorsBanners = monitorsBanners,
            blocklist = compilingPatterns(
                qualityConfig.autoRedirectBlocklist,
                "adQualityConfig.autoRedirectBlocklist"
            ),
            allowlist = compilingPatterns(
                qualityConfig.autoRedirectAllowlist,
                "adQualityConfig.autoRedirectAllowlist"
            )
        )
        // A kit failure here is only logged. The fields above already hold the new config, and
        // startMonitoringIfServed still runs.
        failureOf {
            manager.setConfigurationProvider(provider)
        }?.let {
            WildLogger.log(
                "[Config] ad quality failed to apply the config error=${it::class.java.simpleName}",
                LogLevel.ERROR
            )
        }
        // Either this call or onMediationStarting can come first. Whichever arrives second, with
        // monitoring enabled, triggers the start.
        startMonitoringIfServed()
    }

    override fun onMediationStarting() {
        synchronized(monitoringStartLock) { isMediationStarting = true }
        startMonitoringIfServed()
    }

    override fun monitorFullScreenAd(
        adInfo: WildAdInfo,
        params: AdOpportunityParams,
        activity: Activity?,
        containerView: Any?
    ) {
        if (!adQualityConfig.enabled) return
        failureOf {
            // Map plus keeps the right-hand value when keys clash, so view params override
            // internal params, which override opportunity params.
            val qualityParams = params.analyticsParams(true) +
                adInfo.internalParams +
                params.getAdsViewParams(adInfo).dictionary
            manager.monitorAd(
                adInfo.adUnitId,
                toAdQualityAdType(adInfo.reportedAdType),
                adInfo.adNetworkName,
                qualityParams,
                activity
            )
            // A container is linked to the ad unit only when one is given.
            if (containerView != null) {
                manager.recordMediationAd(containerView, adInfo.adUnitId)
            }
        }?.let {
            WildLogger.log(
                "[Show] ad quality failed to monitor the ad error=${it::class.java.simpleName}",
                LogLevel.ERROR
            )
        }
    }

    override fun monitorBanner(
        adInfo: WildAdInfo,
        opportunity: BannerViewOpportunity,
        view: View,
        containerView: Any?
    ) {
        // Both the global switch and the banner switch must be on. The sampled monitorsBanners
        // flag reaches the kit through the config provider.
        if (!adQualityConfig.enabled || !adQualityConfig.enableBannerMonitoring) return
        failureOf {
            // Builds banner params directly from the opportunity and the ad info, and internal
            // params win when keys clash. Mediation and impression ids are turned into strings,
            // and a null bid ceiling stays null.
            val qualityParams = AdsViewParams(
                placementName = opportunity.placementName,
                placementAdType = opportunity.adType,
                adNetworkName = adInfo.adNetworkName,
                adUnitId = adInfo.adUnitId,
                adRevenue = adInfo.revenue,
                mediationId = adInfo.mediationId.toString(),
                uuid = opportunity.id.toString(),
                reportedAdType = adInfo.reportedAdType,
                creativeId = adInfo.creativeId,
                bidCeiling = adInfo.bidCeiling?.toString()
            ).dictionary + adInfo.internalParams
            manager.monitorAd(
                adInfo.adUnitId,
                AdQualityAdType.BANNER,
                adInfo.adNetworkName,
                qualityParams,
                adView = view
            )
            if (containerView != null) {
                manager.recordMediationAd(containerView, adInfo.adUnitId, view)
            }
        }?.let {
            WildLogger.log(
                "[Banner] ad quality failed to monitor the banner error=${it::class.java.simpleName}",
                LogLevel.ERROR
            )
        }
    }

    /**
     * Not gated on the enabled flag, so every close is passed to the kit.
     */
    override fun recordAdClosed(adUnitId: String, view: View?) {
        failureOf {
            manager.recordAdClosed(adUnitId, view)
        }?.let {
            // View을 넘기는지 여부가 배너에서 전면광고를 호출하는 기준이 되기때문에 true/false로 로깅 다르게 처리
            if (view == null) {
                WildLogger.log(
                    "[Show] ad quality failed to close the ad error=${it::class.java.simpleName}",
                    LogLevel.ERROR
                )
            } else {
                WildLogger.log(
                    "[Banner] ad quality failed to close the banner error=${it::class.java.simpleName}",
                    LogLevel.ERROR
                )
            }
        }
    }

    private companion object {
        const val MAX_REPORTED_PATTERN_LENGTH = 100
        const val SAMPLING_RATE_FIELD = "adQualityConfig.bannerMonitoringSamplingRate"

        /**
         * Runs for every kit analytics event. It sends the string-converted params to the platform
         * wrapper, the ad-quality reporter and the debug event store, in that order.
         */
        private fun sendAnalytics(
            wrapper: IPlatformWrapper,
            reporter: IAdQualityReporter,
            event: String,
            params: Map<String, Any>
        ) {
            // 이벤트 파라미터 값은 모두 String으로 변환해서 넘긴다. Double은 지수 표기 없이 변환한다.
            val stringParams: Map<String, String> = params.mapValues { (_, value) ->
                if (value is Double) {
                    // valueOf uses the double's shortest decimal form, so 1.0E-5 prints as
                    // 0.00001. 100.0 strips to 1E+2 and prints as 100. Zero, including -0.0, is
                    // built as an unscaled zero so it prints as 0.
                    val decimal = BigDecimal.valueOf(value)
                    (if (decimal.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else decimal.stripTrailingZeros())
                        .toPlainString()
                } else {
                    value.toString()
                }
            }
            wrapper.sendAnalyticsEvent(event, stringParams)
            reporter.report(event, stringParams)
            DebugAnalyticsEventStore.shared.addEvent(DebugAnalyticsEvent(event, stringParams))
        }

        private fun log(adQualityLevel: AdQualityLogLevel, message: String) {
            // kit 로그 레벨을 LogLevel로 바꿔 WildLogger로 전달한다.
            val level = when (adQualityLevel) {
                // The when is exhaustive, so a new kit level fails to compile until it is mapped
                // here.
                AdQualityLogLevel.DEBUG -> LogLevel.DEBUG
                AdQualityLogLevel.INFO -> LogLevel.INFO
                AdQualityLogLevel.WARNING -> LogLevel.WARNING
                AdQualityLogLevel.ERROR -> LogLevel.ERROR
            }
            WildLogger.log(message, level)
        }
    }

    /**
     * runCatching catches every Throwable, including Errors, and returns it. Null means the block
     * completed.
     */
    private fun failureOf(block: () -> Unit): Throwable? = runCatching(block).exceptionOrNull()

    private fun startMonitoringIfServed() {
        // Holding the lock across setupMonitoring means a config change and a mediation start
        // arriving at the same time cannot both start monitoring.
        synchronized(monitoringStartLock) {
            if (!isMediationStarting) return
            // A disabled config leaves isMonitoringStarted false, so a later config that enables
            // the feature can still start monitoring.
            if (!adQualityConfig.enabled || isMonitoringStarted) return
            isMonitoringStarted = true
            failureOf {
                manager.setupMonitoring(context)
            }?.let {
                WildLogger.log(
                    "[Init] ad quality monitoring failed to start error=${it::class.java.simpleName}",
                    LogLevel.ERROR
                )
            }
        }
    }

    private fun toAdQualityAdType(type: AdType): AdQualityAdType = when (type) {
        // Exhaustive over AdType, so adding an ad type breaks compilation until it is mapped.
        AdType.INTERSTITIAL -> AdQualityAdType.INTERSTITIAL
        AdType.REWARDED -> AdQualityAdType.REWARDED
        AdType.BANNER -> AdQualityAdType.BANNER
    }

    /**
     * Out-of-range values fall back to the default AdQualityConfig rate. They are logged and sent
     * as configInvalid only the first time each value is seen: the first 1.5 logs, and a second
     * 1.5 silently returns the default.
     */
    private fun validSamplingRate(value: Double): Double {
        if (value.isNaN() || value !in 0.0..1.0) {
            if (reportedInvalidSamplingRates.add(value)) {
                WildLogger.log(
                    "[Config] invalid config; using the default field=$SAMPLING_RATE_FIELD value=$value reason=out_of_range_0_to_1",
                    LogLevel.ERROR
                )
                analytics?.configInvalid(
                    "",
                    SAMPLING_RATE_FIELD,
                    value.toString(),
                    "out_of_range_0_to_1"
                )
            }
            return AdQualityConfig().bannerMonitoringSamplingRate
        }
        return value
    }

    /**
     * Returns the original strings of patterns that compile, not Regex objects. For example, a
     * list of "ads" and "[abc" yields only "ads", because the unclosed bracket fails to compile.
     */
    private fun compilingPatterns(patterns: List<String>, field: String): List<String> =
        patterns.mapNotNull { pattern ->
            val result = runCatching { Regex(pattern) }
            // 필드를 포함한 dedupe key로 한 번만 보고하고, 100자로 자른다.
            if (result.isFailure && reportedInvalidPatterns.add("$field\u0000$pattern")) {
                val truncated = pattern.take(MAX_REPORTED_PATTERN_LENGTH)
                WildLogger.log(
                    "[Config] invalid config; ignoring the pattern field=$field value=$truncated reason=invalid_regex",
                    LogLevel.ERROR
                )
                analytics?.configInvalid(
                    "",
                    field,
                    truncated,
                    "invalid_regex"
                )
            }
            // A failed pattern is dropped whether or not it was reported this time, so a bad
            // pattern never reaches the provider.
            if (result.isSuccess) pattern else null
        }
}
