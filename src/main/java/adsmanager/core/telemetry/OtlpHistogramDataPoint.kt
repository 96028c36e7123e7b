package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

/**
 * Nanosecond times, count and bucket counts are strings, as proto3 JSON encodes 64-bit integers.
 */
@Serializable
internal data class OtlpHistogramDataPoint(
    val attributes: List<OtlpAttribute>,
    val startTimeUnixNano: String,
    val timeUnixNano: String,
    val count: String,
    val sum: Double,
    val bucketCounts: List<String>,
    val explicitBounds: List<Double>,
)
