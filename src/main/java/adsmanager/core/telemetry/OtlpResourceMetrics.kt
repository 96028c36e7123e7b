/*
 * Serializable pairing of one OtlpResource with its OtlpScopeMetrics list, keyed by property
 * names.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpResourceMetrics(
	val resource: OtlpResource,
	val scopeMetrics: List<OtlpScopeMetrics>
)
