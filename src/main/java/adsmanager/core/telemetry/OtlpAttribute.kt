/*
 * Serializable key-value pair linking an attribute name to its wrapped string value.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpAttribute(
    val key: String,
    val value: OtlpAnyValue,
)
