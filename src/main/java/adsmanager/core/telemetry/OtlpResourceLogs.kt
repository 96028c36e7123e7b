/*
 * Serializable pairing of one OtlpResource with its OtlpScopeLogs list, keyed by property names.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpResourceLogs(
	val resource: OtlpResource,
	val scopeLogs: List<OtlpScopeLogs>
)
