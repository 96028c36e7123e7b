package adsmanager.core.telemetry

import adsmanager.core.analytics.AnalyticsParamKeys

/**
 * How an analytics event is counted: the metric it adds to, the event parameters that become tags
 * (under their tag key, see [tagFor]) and, for timed events, the histogram that the duration
 * parameter goes to instead. Events not in the table are not counted.
 */
internal class TelemetryEvent private constructor(
    val metric: String,
    val tagParams: List<String>,
    val fixedTags: List<TelemetryTag> = emptyList(),
    val durationMetric: String? = null,
    val durationParam: String? = null,
) {
    /** Init events are counted whenever init events are on, unsampled. */
    fun isInitEvent(): Boolean = metric == INIT

    fun tagFor(param: String, value: String): TelemetryTag = TelemetryTag(TAG_KEYS[param] ?: param, TelemetryTags.value(value))

    companion object {
        private const val INIT = "wildlife.ads.sdk.init"

        /** Event parameters whose tag key is another name. */
        private val TAG_KEYS = mapOf(
            AnalyticsParamKeys.TYPE to TelemetryTagKeys.AD_TYPE,
            AnalyticsParamKeys.PROVIDER to TelemetryTagKeys.AD_NETWORK,
        )

        private val EVENTS = mapOf(
            "ads:initialization-success" to TelemetryEvent(
                INIT,
                listOf(AnalyticsParamKeys.CONFIG_SOURCE),
                durationMetric = "$INIT.duration_ms",
                durationParam = AnalyticsParamKeys.INIT_DURATION,
            ),
            "ads:initialization-fail" to TelemetryEvent(INIT, listOf(AnalyticsParamKeys.FAILURE_REASON)),
            "ads:view-start" to TelemetryEvent(
                "wildlife.ads.sdk.view.start",
                listOf(AnalyticsParamKeys.PLACEMENT_AD_TYPE, AnalyticsParamKeys.TYPE, AnalyticsParamKeys.PROVIDER),
            ),
        )

        fun forAnalyticsEvent(name: String): TelemetryEvent? = EVENTS[name]
    }
}
