package adsmanager.core.telemetry

/**
 * One error log with the resource that sent it; [toRequest] wraps it as an OTLP logs export.
 */
internal data class TelemetryLog(
    val resourceAttributes: List<OtlpAttribute>,
    val timeUnixNano: String,
    val severityText: String,
    val severityNumber: Int,
    val body: OtlpAnyValue,
    val attributes: List<OtlpAttribute>,
) {
    fun toRequest(): OtlpLogsRequest = OtlpLogsRequest(
        listOf(
            OtlpResourceLogs(
                OtlpResource(resourceAttributes),
                listOf(OtlpScopeLogs(listOf(OtlpLogRecord(timeUnixNano, severityNumber, severityText, body, attributes)))),
            ),
        ),
    )
}
