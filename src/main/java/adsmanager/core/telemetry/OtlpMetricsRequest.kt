/*
 * Serializable top-level request holding a list of resource-level metric groups.
 */
package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

@Serializable
internal data class OtlpMetricsRequest(
    val resourceMetrics: List<OtlpResourceMetrics>,
)
