package com.eldatec.libs.core;

import android.util.Log;

/**
 * Log helper of the libraries: the tag is the simple name of the given class, or of the given object's class.
 */
public final class Logger {
    private static volatile boolean enabled;

    private Logger() {
    }

    private static String tag(Object owner) {
        if (owner == null) {
            return "Logger";
        }
        return (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getSimpleName();
    }

    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /** A debug line, written only while logging is enabled. */
    public static void log(Object owner, String message, Object... args) {
        if (enabled) {
            Log.d(tag(owner), format(message, args));
        }
    }

    public static void warn(Object owner, String message, Object... args) {
        Log.w(tag(owner), format(message, args));
    }

    public static void warn(Object owner, String message, Throwable error) {
        Log.w(tag(owner), message, error);
    }

    public static void warn(Object owner, Throwable error) {
        Log.w(tag(owner), error);
    }
}
