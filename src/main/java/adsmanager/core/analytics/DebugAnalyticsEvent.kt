/*
 * Holds one analytics event kept for debugging.
 */
package adsmanager.core.analytics

import java.util.Date

/**
 * Internal stored representation of a tracked analytics event for debugging.
 */
internal data class DebugAnalyticsEvent(
    val timestamp: Date,
    val eventName: String,
    val parameters: Map<String, Any>,
    val cacheAttemptId: String?,
) {
    /**
     * Stamps the current time and takes the attempt id from a String "cacheAttemptId" parameter,
     * else from "attemptId", else null.
     */
    constructor(eventName: String, parameters: Map<String, Any>) : this(
        timestamp = Date(),
        eventName = eventName,
        parameters = parameters,
        cacheAttemptId = parameters["cacheAttemptId"] as? String
            ?: parameters["attemptId"] as? String,
    )
}
