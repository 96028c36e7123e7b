/*
 * Serializable OTLP scope wrapper that holds a list of log records.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpScopeLogs(val logRecords: List<OtlpLogRecord>)
