/*
 * Holds a queued event, stored as JSON until a session starts.
 */
package com.eldatec.libs.analytics

/**
 * When pending events are flushed, a true unique value replays the event through sendEventOnce
 * instead of sendEvent.
 */
data class Event(
        val name: String = "null",
        val params: Map<String, String> = emptyMap(),
        val unique: Boolean = false
)
