/*
 * Holds the serializable offline fallback policy, where every field has a default so partial
 * serialized input still decodes. Blank popup words are kept as decoded: getBlankPopupWords
 * reports them, and withPopupWordsOrDefaults returns a repaired copy.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Offline fallback policy.
 *
 * Every field has a default, used when the serialized form leaves it out.
 * The popup words default to English text.
 */
@Serializable
data class OfflineBypassConfig(
    val enabled: Boolean = false,
    val includePayingUsers: Boolean = false,
    val graceSeconds: Int = 5,
    val showBlockingPopup: Boolean = true,
    val popupTitle: String = "No internet connection",
    val popupMessage: String = "Turn on Wi-Fi or mobile data to keep playing.",
    val popupButton: String = "Open settings",
    val internetOnly: Boolean = false
) {
    /**
     * Returns the popup words whose value is blank, keyed by field name.
     */
    fun getBlankPopupWords(): Map<String, String> = mapOf(
        "popupTitle" to popupTitle,
        "popupMessage" to popupMessage,
        "popupButton" to popupButton
    ).filterValues { it.isBlank() }

    /**
     * Returns a copy with any blank popup word replaced by its default.
     */
    fun withPopupWordsOrDefaults(): OfflineBypassConfig {
        // A fresh default instance supplies the replacements, so the fallback text always matches
        // the constructor defaults.
        val fallback = OfflineBypassConfig()
        // copy keeps every other field unchanged. A whitespace-only popupTitle counts as blank and
        // becomes "No internet connection", while non-blank words stay as they are.
        return copy(
            popupTitle = popupTitle.ifBlank { fallback.popupTitle },
            popupMessage = popupMessage.ifBlank { fallback.popupMessage },
            popupButton = popupButton.ifBlank { fallback.popupButton },
        )
    }
}
