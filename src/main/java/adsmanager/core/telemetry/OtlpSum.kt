/*
 * Serializable OTLP sum over number data points, defaulting to monotonic with aggregation
 * temporality 1.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpSum(
    val dataPoints: List<OtlpNumberDataPoint>,
    val aggregationTemporality: Int = 1,
    val isMonotonic: Boolean = true,
)
