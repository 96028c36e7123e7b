/*
 * Handles one tracking event together with its payload, returning kotlin Unit.
 */
package com.drabenex.xmediator.core.domain.tracking.batch;

import com.drabenex.xmediator.core.domain.tracking.TrackingPayload;
import com.drabenex.xmediator.core.domain.tracking.TrackingEvent;

import kotlin.Unit;

public interface BatchEventHandler {
    Unit handle(TrackingEvent event, TrackingPayload payload);
}
