/*
 * Records an event for the debugging suite's event viewer by combining a payload with the event's
 * identifiers, its type and the current time, then stores it through EventViewerRepository.
 * Nothing is saved unless the event viewer toggle is on and either the suite has been opened or
 * the device is a test device.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.action

import com.drabenex.xmediator.core.domain.core.Clock
import com.drabenex.xmediator.core.domain.tracking.TestDeviceSettingsRepository
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.EventPayload
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.ViewerEvent
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.repository.EventViewerRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.DebuggingSuiteRepository

internal class SaveViewerEvent(
  private val timeProvider: Clock,
  private val eventViewerRepository: EventViewerRepository,
  private val testDeviceSettingsRepository: TestDeviceSettingsRepository,
  private val debuggingSuiteRepository: DebuggingSuiteRepository
) {
  suspend fun execute(
    uuid: String,
    lifecycleId: String,
    type: ViewerEvent.Type,
    payload: EventPayload
  ) {
    // The feature toggle is checked first, so when it is off neither repository is queried.
    if (!XMediatorToggles.isDebuggingSuiteEventViewerEnabled()) {
      return
    }

    // The test device check only runs when the debugging suite was never opened
    if (!debuggingSuiteRepository.wasDebuggingSuiteOpened() && !testDeviceSettingsRepository.isTestDevice()) {
      return
    }

    // The timestamp comes from the clock at save time, not from the payload.
    val event = ViewerEvent(
      timestamp = timeProvider.now(),
      sessionId = payload.sessionId,
      placementId = payload.placementId,
      uuid = uuid,
      lifecycleId = lifecycleId,
      type = type,
      adType = payload.adType,
      loadResult = payload.loadResult,
      showDetails = payload.showDetails
    )
    eventViewerRepository.saveEvent(event)
  }
}
