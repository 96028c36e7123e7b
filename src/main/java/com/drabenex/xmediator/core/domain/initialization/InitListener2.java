/*
 * Callback with a single no-argument method, onComplete, that signals initialization has finished.
 */
package com.drabenex.xmediator.core.domain.initialization;

public interface InitListener2 {
    void onComplete();
}
