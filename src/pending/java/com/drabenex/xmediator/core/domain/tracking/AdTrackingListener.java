/*
 * Receives ad signals for tracking: dismissal, an error with a text reason, and an impression with
 * adapter info.
 */
package com.drabenex.xmediator.core.domain.tracking;

import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterImpressionInfo;

public interface AdTrackingListener {
    void onDismiss();

    void onError(String reason);

    void onImpression(AdapterImpressionInfo info);
}
