package com.beltatia.platform.services.analytics.topaz

/**
 * The install that the events belong to: the game's first install (date as yyyy-MM-dd, and id) and the current install.
 */
data class TopazIdentification(
    val firstInstallDate: String,
    val firstInstallId: String?,
    val currentInstallId: String
)
