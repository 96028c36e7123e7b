package com.moloco.sdk.internal.publisher;

import android.content.SharedPreferences;

/**
 * The total time played that the older analytics' TopazAnalytics keeps (an R8-named class): b milliseconds in all, kept
 * under TOTAL_TIMED_PLAYED_KEY in the preferences c, and a, when the current session began.
 */
public final class i {
    public long a;
    public long b;
    public Object c;

    /** The R8 merged role; 0, the tracker, is the only one here. */
    public i(int role) {
    }

    /** Reads the stored total and notes that a session begins now. */
    public void b() {
        b = ((SharedPreferences) c).getLong("TOTAL_TIMED_PLAYED_KEY", 0L);
        a = System.currentTimeMillis();
    }
}
