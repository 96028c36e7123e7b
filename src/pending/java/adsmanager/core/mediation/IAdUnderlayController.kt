package adsmanager.core.mediation

import android.content.Context
import tennis.core.el1

internal interface IAdUnderlayController {
    /**
     * Only onAdEnd is required; onFallback defaults to null.
     */
    fun open(context: Context, position: Int, onAdEnd: el1, onFallback: el1? = null)

    fun startCountdown()

    fun scheduleFirstAdEndFallback()

    fun scheduleSecondAdStartFallback()

    fun cancelFallbacks()

    fun close()
}
