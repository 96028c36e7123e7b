package com.beltatia.platform.services.analytics

/**
 * Represents an analytics event that was attempted but not sent yet (because the session was
 * closed)
 */
data class Event(
    val name: String = "null",
    val params: Map<String, String> = emptyMap(),
    val unique: Boolean = false
)
