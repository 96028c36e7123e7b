/*
 * Serializable named metric whose unit, sum and histogram all default to null.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpMetric(
    val name: String,
    val unit: String? = null,
    val sum: OtlpSum? = null,
    val histogram: OtlpHistogram? = null,
)
