package adsmanager.core.telemetry

/**
 * Tag keys of the error series and logs, and the sanitizer every tag value goes through, so that
 * a value fits the spool's `metric|key=value` encoding and the collector's limits.
 */
object TelemetryTags {
    const val CODE = TelemetryTagKeys.ERROR_CODE
    const val SESSION_ID = "session_id"
    const val EXCEPTION_STACK = "exception.stacktrace"

    /** What a value that has nothing usable left becomes. */
    const val UNKNOWN = "unknown"
    private const val MAX_VALUE_CHARS = 64
    private val UNSAFE = Regex("[^A-Za-z0-9_.:-]")

    /** "Max Ads" gives "Max_Ads"; a blank value gives "unknown"; longer values are cut to 64 chars. */
    fun value(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return UNKNOWN
        return UNSAFE.replace(trimmed, "_").take(MAX_VALUE_CHARS)
    }
}
