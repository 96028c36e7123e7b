package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

/**
 * One OTLP log record; property names become the JSON keys.
 */
@Serializable
internal data class OtlpLogRecord(
    val timeUnixNano: String,
    val severityNumber: Int,
    val severityText: String,
    val body: OtlpAnyValue,
    val attributes: List<OtlpAttribute>,
)
