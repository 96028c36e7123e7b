package com.eldatec.libs.analytics;

import android.content.SharedPreferences;

/**
 * The total time played that the older analytics' TopazAnalytics keeps: totalPlayedMs milliseconds in all, kept
 * under TOTAL_TIMED_PLAYED_KEY in preferences, and sessionStartMs, when the current session began.
 */
public final class TotalTimePlayedTracker {
    public long sessionStartMs;
    public long totalPlayedMs;
    public SharedPreferences preferences;

    /** Reads the stored total and notes that a session begins now. */
    public void beginSession() {
        totalPlayedMs = preferences.getLong("TOTAL_TIMED_PLAYED_KEY", 0L);
        sessionStartMs = System.currentTimeMillis();
    }
}
