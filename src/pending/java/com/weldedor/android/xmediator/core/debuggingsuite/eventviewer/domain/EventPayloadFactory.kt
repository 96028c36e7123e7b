/*
 * Binds a placement, an ad type and an InitContext once, then builds EventPayloads that carry only
 * the per-event parts passed to build.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails
import com.drabenex.xmediator.core.domain.initialization.InitContext
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdResult

internal class EventPayloadFactory(
  private val placementId: String,
  private val adType: AdType,
  private val sessionParamsRepository: InitContext
) {
  /**
   * All three parts default to null, so a caller passes only the one its event has. sessionId is
   * read from the InitContext's appId on every build.
   */
  fun build(
    loadResult: AdResult? = null,
    showDetails: ShowDetails? = null,
    httpError: HttpError? = null
  ): EventPayload = EventPayload(
    sessionId = sessionParamsRepository.appId,
    placementId = placementId,
    adType = adType,
    loadResult = loadResult,
    showDetails = showDetails,
    httpError = httpError
  )
}
