/*
 * Declares a metrics contract for counters, gauges and histograms, where each kind pairs a create
 * method with an update method keyed by the same metric name.
 */
package com.beltatia.platform.core.telemetry

import java.util.concurrent.ConcurrentHashMap

interface ITelemetry {
    // Counter
    fun createCounter(name: String, description: String = "", unit: String = "", tags: Map<String, String>? = null)
    fun addCounter(name: String, value: Int, tags: Map<String, String>? = null)

    // Gauge
    fun createGauge(name: String, description: String = "", unit: String = "", tags: Map<String, String>? = null)
    /**
     * Counter and gauge updates take Int values, while histogram observations take Double.
     */
    fun setGauge(name: String, value: Int, tags: Map<String, String>? = null)

    // Histogram
    fun createHistogram(
        name: String,
        description: String = "",
        unit: String = "",
        tags: Map<String, String>? = null,
        buckets: List<Double>? = null,
    )
    /**
     * Unlike the counter and gauge updates, tags here must be a ConcurrentHashMap rather than any
     * Map.
     */
    fun observeHistogram(name: String, value: Double, tags: ConcurrentHashMap<String, String>? = null)
}
