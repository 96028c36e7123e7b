/*
 * Reports analytics request latency, payload size and local database size as histograms through
 * the shared Telemetry instance. The constructor registers setupTelemetry as a setup callback, and
 * that method creates the three histograms under the metric names in the companion object. Each
 * send method writes its tags into a per-metric map and passes the value to observeHistogram
 * through sendMetric. The maps live as long as the object, so a key set on one call stays until a
 * later call overwrites it.
 */
package com.beltatia.platform.services.analytics.topaz

import android.content.Context
import com.beltatia.platform.core.telemetry.Telemetry
import java.util.concurrent.ConcurrentHashMap

class AnalyticsTelemetry(private val mContext: Context) {
    companion object {
        const val REQUEST_LATENCY = "wildlife.platform.sdk.analytics.request_latency"
        const val PAYLOAD_SIZE = "wildlife.platform.sdk.analytics.payload_size"
        const val LOCAL_DB_SIZE = "wildlife.platform.sdk.analytics.local_db_size"
    }

    /**
     * Each metric has its own tag map, which is kept across calls and updated in place rather than
     * rebuilt.
     */
    private var latencyTags: ConcurrentHashMap<String, String>
    private var payloadSizeTags: ConcurrentHashMap<String, String>
    private var dbSizeTags: ConcurrentHashMap<String, String>

    init {
        latencyTags = ConcurrentHashMap()
        payloadSizeTags = ConcurrentHashMap()
        dbSizeTags = ConcurrentHashMap()
        Telemetry.registerSetupCallback { this.setupTelemetry() }
    }

    private fun sendMetric(name: String, value: Double, tags: ConcurrentHashMap<String, String>) {
        Telemetry.INSTANCE.observeHistogram(name, value, tags)
    }

    /**
     * Nothing in this class writes to dbSizeTags, so this metric is sent with the empty map
     * created at construction.
     */
    fun sendDBSizeMetric(dbSize: Long) {
        sendMetric(AnalyticsTelemetry.LOCAL_DB_SIZE, dbSize.toDouble(), dbSizeTags)
    }

    fun sendLatencyMetric(info: AnalyticsRequestInfo) {
        latencyTags["success"] = if (info.success) "true" else "false"
        latencyTags["status_code"] = info.responseCode.toString()
        // The network type is read from the context on every call, so it reflects the connection
        // at the time the metric is sent.
        latencyTags["network_type"] = DataPointHelper.getNetworkType(mContext)
        sendMetric(AnalyticsTelemetry.REQUEST_LATENCY, info.latency, latencyTags)
    }

    fun sendPayloadSizeMetric(info: AnalyticsRequestInfo) {
        payloadSizeTags["success"] = if (info.success) "true" else "false"
        payloadSizeTags["status_code"] = info.responseCode.toString()
        sendMetric(AnalyticsTelemetry.PAYLOAD_SIZE, info.payloadSize.toDouble(), payloadSizeTags)
    }

    fun setupTelemetry() {
        Telemetry.INSTANCE.createHistogram(
            AnalyticsTelemetry.REQUEST_LATENCY,
            "Latency of request that is sent to the Analytics service",
            "ms"
        )
        Telemetry.INSTANCE.createHistogram(
            AnalyticsTelemetry.PAYLOAD_SIZE,
            "Size of Analytics request payload",
            "bytes"
        )
        Telemetry.INSTANCE.createHistogram(
            AnalyticsTelemetry.LOCAL_DB_SIZE,
            "Size of local Analytics database before flush",
            "bytes"
        )
    }
}
