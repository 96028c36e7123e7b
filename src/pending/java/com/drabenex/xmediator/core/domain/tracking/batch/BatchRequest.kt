/*
 * Holds the events for one send, with the send time and app details.
 */
package com.drabenex.xmediator.core.domain.tracking.batch

import com.drabenex.xmediator.core.domain.core.AppDetails

internal data class BatchRequest(
    val events: List<BatchEvent>,
    val timestamp: Long,
    val appDetails: AppDetails,
)
