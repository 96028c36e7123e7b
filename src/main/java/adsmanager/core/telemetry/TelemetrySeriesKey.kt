package adsmanager.core.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Composite key identifying one time series. Modelled as a list of [TelemetryTag]s so any number
 * of dimensions can be attached to the same metric without inventing a new key class for every
 * combination.
 *
 * Tag order is significant for equality.
 */
@Serializable
data class TelemetrySeriesKey(
    @SerialName("m") val metric: String,
    /**
     * Tag list encoded as array of [TelemetryTag].
     */
    @SerialName("t") val tags: List<TelemetryTag>,
) {
    /**
     * The result holds exactly one tag, and tag order counts for equality, so it matches only a
     * key built from that same single pair.
     */
    companion object {
        /** Convenience for the common single-tag case; keeps call sites readable. */
        fun of(metric: String, tagKey: String, tagValue: String): TelemetrySeriesKey =
            TelemetrySeriesKey(metric, listOf(TelemetryTag(tagKey, tagValue)))
    }
}
