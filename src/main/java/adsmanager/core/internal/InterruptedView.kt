package adsmanager.core.internal

import kotlinx.serialization.Serializable

/**
 * An ad view that started and has not ended yet, as persisted by the interrupt tracker.
 *
 * @property signal the last lifecycle edge seen while it was open ([ViewLifecycleSignal] name).
 * @property leftForegroundMs when the app left the foreground during the view; null if it never did.
 */
@Serializable
data class InterruptedView(
    val viewParams: Map<String, String>,
    val runtimeId: String,
    val signal: String? = null,
    val viewStartMs: Long,
    val leftForegroundMs: Long? = null,
)
