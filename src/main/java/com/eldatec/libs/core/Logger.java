package com.eldatec.libs.core;

import android.util.Log;

/**
 * Log helper of the libraries: the tag is the simple name of the given class, or of the given object's class.
 */
public final class Logger {
    private Logger() {
    }

    private static String tag(Object owner) {
        if (owner == null) {
            return "Logger";
        }
        return (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getSimpleName();
    }

    public static void warn(Object owner, String message, Throwable error) {
        Log.w(tag(owner), message, error);
    }
}
