/*
 * Declares an internal contract to open a view with a skip countdown, schedule fallback timers,
 * cancel them and close.
 */
package adsmanager.core.mediation

import android.content.Context

internal interface IAdUnderlayController {
    /**
     * Only onReady is required; onUserTimeout defaults to null.
     */
    fun open(context: Context, secondsToSkip: Int, onReady: () -> Unit, onUserTimeout: (() -> Unit)? = null)

    fun startCountdown()

    fun scheduleFirstAdEndFallback()

    fun scheduleSecondAdStartFallback()

    /**
     * Covers the timers set by both schedule methods above.
     */
    fun cancelFallbacks()

    fun close()
}
