/*
 * Holds a metric's concurrent tag map with a mutable start timestamp and retry count.
 */
package com.beltatia.platform.core.telemetry

import java.util.concurrent.ConcurrentHashMap

data class TelemetryMetric(
    val tags: ConcurrentHashMap<String, String>,
    var initialTimestamp: Long,
    var retries: Int = 0
)
