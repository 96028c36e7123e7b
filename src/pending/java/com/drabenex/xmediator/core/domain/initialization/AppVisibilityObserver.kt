/*
 * Turns app visibility changes into session bookkeeping: a foreground state triggers the session
 * timeout check, and any other state records the current time as the moment the app went to the
 * background.
 */
package com.drabenex.xmediator.core.domain.initialization

import com.drabenex.xmediator.core.domain.banner.VisibilityState
import kotlin.time.Duration.Companion.milliseconds

internal class AppVisibilityObserver(
    private val session: SessionManager
) {
    suspend fun observe(state: VisibilityState) {
        when (state) {
            VisibilityState.Foreground -> session.checkSessionTimeout()
            else -> session.backgroundSince = session.timeProvider.now().milliseconds
        }
    }
}
