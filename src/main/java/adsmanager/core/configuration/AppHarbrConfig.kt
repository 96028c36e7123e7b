/*
 * Holds serializable settings, each with a default, plus accessors that clamp the two millisecond
 * timeouts before use.
 */
package adsmanager.core.configuration

import adsmanager.core.api.AdType
import kotlinx.serialization.Serializable

@Serializable
data class AppHarbrConfig(
    val enabled: Boolean = false,
    val apiKey: String = "",
    val initTimeoutMs: Int = DEFAULT_INIT_TIMEOUT_MS,
    val debug: Boolean = false,
    val debugBlockDomains: List<String> = emptyList(),
    val adTypes: List<String> = DEFAULT_AD_TYPES,
    val muteAds: Boolean = false,
    val deadlineMs: Int = DEFAULT_DEADLINE_MS,
) {
    /**
     * Clamping happens on read, so the raw field keeps whatever was deserialized: -5 yields 0 and
     * 25000 yields 10000.
     */
    fun getEffectiveDeadlineMs(): Long = deadlineMs.toLong().coerceIn(0, MAX_DEADLINE_MS.toLong())

    fun getEffectiveInitTimeoutMs(): Long = initTimeoutMs.toLong().coerceIn(0, MAX_INIT_TIMEOUT_MS.toLong())

    companion object {
        // By default this lists every AdType constant's name, in declaration order.
        val DEFAULT_AD_TYPES = AdType.entries.map { it.name }

        const val DEFAULT_DEADLINE_MS = 1000
        const val MAX_DEADLINE_MS = 10000
        const val DEFAULT_INIT_TIMEOUT_MS = 2000
        const val MAX_INIT_TIMEOUT_MS = 10000
    }
}
