package adsmanager.core.telemetry

/**
 * Metric names that the telemetry records outside the analytics event table.
 */
object TelemetryMetric {
    /** One count per reported error code, tagged with the code. */
    const val ERROR = "wildlife.ads.sdk.error"
}
