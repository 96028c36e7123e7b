/*
 * Serializable wrapper that holds one string as an attribute value.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpAnyValue(
    val stringValue: String,
)
