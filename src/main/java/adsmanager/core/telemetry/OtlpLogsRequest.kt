package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

/**
 * The body of an OTLP/HTTP logs export.
 */
@Serializable
internal data class OtlpLogsRequest(
    val resourceLogs: List<OtlpResourceLogs>,
)
