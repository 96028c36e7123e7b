/*
 * Builds timestamped lines for the ads event log and decides which event names pass a user-entered
 * prefix filter; line formats through clockTime, while matches works on the event name alone.
 */
package adsmanager.core.debug

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formatting and filtering for the in-app ads event log.
 */
object DebugEventLog {
    /** Default comma-separated prefix filter for event names. */
    const val DEFAULT_FILTER = "ads:"

    /**
     * Formats [date] as `HH:mm:ss.d` — time-of-day to 0.1 s. The
     * tenths digit is derived from `milliseconds / 100`, i.e. truncated rather
     * than rounded, so a timestamp of `05:35:44.716` renders as `05:35:44.7`.
     */
    fun clockTime(
        date: Date,
        timeZone: TimeZone = TimeZone.getDefault(),
    ): String {
        val cal = Calendar.getInstance(timeZone).apply { time = date }
        val h = cal.get(Calendar.HOUR_OF_DAY)
        val m = cal.get(Calendar.MINUTE)
        val s = cal.get(Calendar.SECOND)
        val tenth = cal.get(Calendar.MILLISECOND) / 100
        // Locale.US keeps the digits ASCII whatever the device locale; the tenths field is always
        // a single digit, 0 to 9.
        return String.format(Locale.US, "%02d:%02d:%02d.%d", h, m, s, tenth)
    }

    /** Formats one buffer line: `<clock> <event>`. */
    fun line(
        event: String,
        date: Date,
        timeZone: TimeZone = TimeZone.getDefault(),
    ): String = "${clockTime(date, timeZone)} $event"

    /**
     * Returns true when [event] should appear in the log. [filter] is a
     * comma-separated list of prefixes; an event is kept when it starts with
     * any non-blank token. An all-blank filter keeps everything.
     */
    fun matches(
        event: String,
        filter: String,
    ): Boolean {
        // Blank tokens are dropped because startsWith("") would match every event; e.g. " ads:,
        // ,net" yields ["ads:", "net"], which keeps "ads:quality" and "network" but not
        // "app:start".
        val tokens = filter.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return true
        return tokens.any { event.startsWith(it) }
    }
}
