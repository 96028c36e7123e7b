package adsmanager.core.telemetry

/**
 * What one export to the collector came to: delivered, worth retrying later, or refused for good
 * with the HTTP status.
 */
sealed class TelemetryExportResult {
    object Delivered : TelemetryExportResult()

    object Retryable : TelemetryExportResult()

    data class Rejected(val code: Int) : TelemetryExportResult()
}
