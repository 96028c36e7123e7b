/*
 * Defines the record for one tracked event waiting to be batched. It copies every field of a
 * tracking payload and adds an id and a capture time. Records order by id alone, so a sorted set
 * can hold them.
 */
package com.drabenex.xmediator.core.domain.tracking.batch

import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.domain.consent.ConsentStatus
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails
import com.drabenex.xmediator.core.domain.tracking.AdOpportunityReport
import com.drabenex.xmediator.core.domain.tracking.DeviceInfo
import com.drabenex.xmediator.core.domain.tracking.GlobalStatsReport
import com.drabenex.xmediator.core.domain.tracking.SessionScope
import com.drabenex.xmediator.core.domain.tracking.TrackingEvent
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InstanceResult.WinnerInstance
import com.drabenex.xmediator.core.domain.waterfall.instancecaching.CachedInstance

/**
 * Data-class equality covers every field, but compareTo looks only at id. Sorted collections
 * therefore treat two events with the same id as duplicates, even if their other fields differ.
 */
internal data class BatchEvent(
    val id: String,
    val event: TrackingEvent,
    val timestamp: Long,
    val sessionId: String,
    val placementId: String,
    val type: AdType,
    val result: AdResult,
    val userProperties: UserProperties,
    val stats: Map<String, Any>,
    val consent: ConsentStatus,
    val showDetails: ShowDetails?,
    val adOpportunityReport: AdOpportunityReport?,
    val sessionScope: SessionScope,
    val globalStatsReport: GlobalStatsReport,
    val device: DeviceInfo,
    val discardedCachedInstances: List<CachedInstance>?,
    val appDetails: AppDetails,
    val adSpace: String?,
    val winnerInstance: WinnerInstance?,
) : Comparable<BatchEvent> {
    /**
     * Plain string comparison of ids. For example, "a1" sorts before "b0", so the order follows
     * the id text and not the timestamp.
     */
    override fun compareTo(other: BatchEvent): Int {
        return this.id.compareTo(other.id)
    }
}
