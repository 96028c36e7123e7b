/*
 * Serializable wrapper holding the OtlpAttribute list attached to a resource; property names
 * become the serialized keys.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpResource(
	val attributes: List<OtlpAttribute>
)
