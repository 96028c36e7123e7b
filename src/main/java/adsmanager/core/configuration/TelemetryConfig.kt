/*
 * Groups the telemetry switches and tuning values into one serializable data class. When
 * kotlinx.serialization decodes it, any field missing from the input takes the default shown here.
 */
package adsmanager.core.configuration

import adsmanager.core.analytics.FirebaseBreadcrumbs
import kotlinx.serialization.Serializable

/**
 * By default, spooling is off, detail metrics are sampled at 1.0 and events at 0.2, and the
 * breadcrumb list comes from FirebaseBreadcrumbs.
 */
@Serializable
data class TelemetryConfig(
    // Master
    val enabled: Boolean = true,
    val collectorUrl: String = "https://opentelemetry-collector.telemetry.example",

    // Metrics
    val flushIntervalMs: Long = 60000L,
    val maxSeriesPerSession: Int = 64,
    val detailEnabled: Boolean = true,
    val detailSamplingRate: Double = 1.0,
    val spoolEnabled: Boolean = false,
    val spoolMaxAgeHours: Int = 72,

    // Events
    val eventsEnabled: Boolean = true,
    val eventSamplingRate: Double = 0.2,
    val initEventsEnabled: Boolean = true,

    // Firebase breadcrumbs
    val firebaseBreadcrumbsEnabled: Boolean = true,
    val firebaseBreadcrumbEvents: List<String> = FirebaseBreadcrumbs.DEFAULT_EVENTS,
)
