/*
 * Holds one analytics request's payload size, success flag, latency and response code.
 */
package com.beltatia.platform.services.analytics.topaz

data class AnalyticsRequestInfo(
    val payloadSize: Int,
    val success: Boolean,
    val latency: Double,
    val responseCode: Int
)
