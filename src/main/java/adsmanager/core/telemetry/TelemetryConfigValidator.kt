/*
 * Checks a telemetry config field by field against fixed lower bounds and ranges, and returns a
 * copy in which each failing field takes its TelemetryConfig() default. Each check runs on the
 * copy built so far, so several bad fields each get their own log line and event.
 */
package adsmanager.core.telemetry

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.TelemetryConfig
import adsmanager.core.utils.WildLogger

/**
 * Puts each out-of-range telemetry setting back to its default, with an ERROR log line and a
 * configInvalid event for it: a flush interval under a second, a series cap under one, a negative
 * spool age and sampling rates outside 0..1.
 */
internal object TelemetryConfigValidator {
    private const val MIN_FLUSH_INTERVAL_MS = 1_000L

    fun resolve(config: TelemetryConfig, analytics: IAnalyticsReporter?): TelemetryConfig {
        // A fresh config supplies the default for each field that gets replaced.
        val defaults = TelemetryConfig()
        var out = config
        // Reports one bad field. Without analytics, only the log line is written.
        fun invalid(field: String, value: Any, reason: String) {
            WildLogger.log(
                "[Config] invalid config; using the default field=telemetryConfig.$field value=$value reason=$reason",
                LogLevel.ERROR,
            )
            analytics?.configInvalid("", "telemetryConfig.$field", value.toString(), reason)
        }
        // For example, 500 ms is replaced, while exactly 1000 ms is kept.
        if (out.flushIntervalMs < MIN_FLUSH_INTERVAL_MS) {
            invalid("flushIntervalMs", out.flushIntervalMs, "below_minimum")
            out = out.copy(flushIntervalMs = defaults.flushIntervalMs)
        }
        // A cap of zero or a negative cap is replaced.
        if (out.maxSeriesPerSession < 1) {
            invalid("maxSeriesPerSession", out.maxSeriesPerSession, "below_minimum")
            out = out.copy(maxSeriesPerSession = defaults.maxSeriesPerSession)
        }
        // Zero hours passes; only negative ages are replaced.
        if (out.spoolMaxAgeHours < 0) {
            invalid("spoolMaxAgeHours", out.spoolMaxAgeHours, "below_minimum")
            out = out.copy(spoolMaxAgeHours = defaults.spoolMaxAgeHours)
        }
        // For example, 1.5, -0.1 or NaN is replaced, while the bounds 0.0 and 1.0 are kept.
        if (out.eventSamplingRate.isNaN() || out.eventSamplingRate !in 0.0..1.0) {
            invalid("eventSamplingRate", out.eventSamplingRate, "out_of_range_0_to_1")
            out = out.copy(eventSamplingRate = defaults.eventSamplingRate)
        }
        if (out.detailSamplingRate.isNaN() || out.detailSamplingRate !in 0.0..1.0) {
            invalid("detailSamplingRate", out.detailSamplingRate, "out_of_range_0_to_1")
            out = out.copy(detailSamplingRate = defaults.detailSamplingRate)
        }
        return out
    }
}
