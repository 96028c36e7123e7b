package adsmanager.core.telemetry

import kotlinx.serialization.Serializable

/**
 * Durations in milliseconds counted into the fixed buckets of [BOUNDS_MS]: bucket i holds the values
 * at most BOUNDS_MS[i] and above the bound before it, and the last bucket the values above every
 * bound. Immutable; record and plus return new histograms.
 */
@Serializable
data class TelemetryHistogram(
    val count: Long,
    val sum: Double,
    val buckets: List<Long>,
) {
    fun record(valueMs: Long): TelemetryHistogram {
        val index = BOUNDS_MS.indexOfFirst { valueMs <= it }.let { if (it < 0) BOUNDS_MS.size else it }
        return TelemetryHistogram(count + 1, sum + valueMs, buckets.mapIndexed { i, n -> if (i == index) n + 1 else n })
    }

    /** Null when the two were counted into other bucket layouts (a spool from another version). */
    operator fun plus(other: TelemetryHistogram): TelemetryHistogram? {
        if (buckets.size != other.buckets.size) return null
        return TelemetryHistogram(count + other.count, sum + other.sum, buckets.zip(other.buckets) { a, b -> a + b })
    }

    companion object {
        val BOUNDS_MS: List<Long> = listOf(100, 250, 500, 1_000, 2_500, 5_000, 10_000, 30_000)

        val EMPTY = TelemetryHistogram(0, 0.0, List(BOUNDS_MS.size + 1) { 0L })
    }
}
