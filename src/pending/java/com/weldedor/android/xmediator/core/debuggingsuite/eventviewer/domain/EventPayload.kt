/*
 * Holds one ad event's data before it becomes a viewer event: identifiers, the ad type, and an
 * optional load result, show details and HTTP error, each null when it does not apply.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdResult

internal class EventPayload(
  val sessionId: String,
  val placementId: String,
  val adType: AdType,
  val loadResult: AdResult?,
  val showDetails: ShowDetails?,
  val httpError: HttpError?
)
