// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served): keeps the log lines and custom keys that
// the code writes, which a crash report would carry.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /** The breadcrumb lines, oldest first. */
    public static final List<String> logs = new ArrayList<>();
    /** The custom keys, last value per key. */
    public static final Map<String, String> customKeys = new LinkedHashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        synchronized (logs) {
            logs.add(message);
        }
    }

    public void setCustomKey(String key, String value) {
        synchronized (customKeys) {
            customKeys.put(key, value);
        }
    }
}
