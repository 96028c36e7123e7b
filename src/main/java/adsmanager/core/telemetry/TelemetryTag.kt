package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

/**
 * One dimension of a series: a tag key and its already sanitized value.
 */
@Serializable
data class TelemetryTag(
    val key: String,
    val value: String,
)
