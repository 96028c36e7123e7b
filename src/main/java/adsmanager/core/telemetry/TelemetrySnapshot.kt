package adsmanager.core.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized format for a flushed window. Wire fields: `v` (version, defaults to 3), `startMs`,
 * `endMs`, `counts` and `hist` (defaults to an empty map).
 *
 * Keys are encoded canonically as `metric|k1=v1|k2=v2` so they can be used as map keys in
 * JSON.
 */
@Serializable
data class TelemetrySnapshot(
    @SerialName("v") val version: Int = 3,
    @SerialName("startMs") val windowStartMs: Long,
    @SerialName("endMs") val windowEndMs: Long,
    /**
     * Map of canonicalised counter key → count in this window.
     */
    @SerialName("counts") val counts: Map<String, Long>,
    /**
     * Histograms keyed by canonicalised key.
     */
    @SerialName("hist") val histograms: Map<String, TelemetryHistogram> = emptyMap(),
) {
    val isEmpty: Boolean get() = counts.isEmpty() && histograms.isEmpty()

    companion object {
        private const val FIELD: Char = '|'
        private const val PAIR: Char = '='

        // A key with no tags encodes to the bare metric, which decodeKey rejects. Decoding returns
        // the key only when no part contains '|' and no tag key contains '='.
        fun encodeKey(key: TelemetrySeriesKey): String =
            buildString {
                append(key.metric)
                for (tag in key.tags) {
                    append(FIELD)
                    append(tag.key)
                    append(PAIR)
                    append(tag.value)
                }
            }

        fun decodeKey(s: String): TelemetrySeriesKey? {
            // Format: `metric|k1=v1|k2=v2`; at least one tag is required.
            val parts = s.split(FIELD)
            if (parts.size < 2 || parts[0].isEmpty()) return null
            val metric = parts[0]
            val tags = parts.drop(1).map { kv ->
                val idx = kv.indexOf(PAIR)
                // Rejects a missing '=', an empty key or an empty value. This return leaves
                // decodeKey itself, so one bad pair nulls the whole key.
                if (idx <= 0 || idx == kv.length - 1) return null
                TelemetryTag(kv.substring(0, idx), kv.substring(idx + 1))
            }
            return TelemetrySeriesKey(metric, tags)
        }

        /**
         * Merge two snapshots (counts summed, histograms combined via [TelemetryHistogram.plus],
         * windows extended). Empty sides are ignored; returns null only when both sides are null or empty.
         */
        fun merge(a: TelemetrySnapshot?, b: TelemetrySnapshot?): TelemetrySnapshot? {
            if (a == null || a.isEmpty) return if (b == null || b.isEmpty) null else b
            if (b == null || b.isEmpty) return a
            val mergedCounts = a.counts.toMutableMap()
            for ((k, v) in b.counts) {
                // Counts present on both sides are summed, so {x=2} and {x=3, y=1} give {x=5,
                // y=1}.
                mergedCounts[k] = (mergedCounts[k] ?: 0L) + v
            }
            val mergedHist = a.histograms.toMutableMap()
            for ((k, h) in b.histograms) {
                val existing = mergedHist[k]
                // When plus yields null, the incoming histogram replaces the existing one.
                mergedHist[k] = if (existing != null) (existing + h) ?: h else h
            }
            // Version is not carried over and takes the default. Windows [100,200] and [150,300]
            // give [100,300].
            return TelemetrySnapshot(
                windowStartMs = minOf(a.windowStartMs, b.windowStartMs),
                windowEndMs = maxOf(a.windowEndMs, b.windowEndMs),
                counts = mergedCounts,
                histograms = mergedHist,
            )
        }
    }
}
