/*
 * Gates and writes the SDK's log output through Android's Log, all under the tag WildAdsSDK. A
 * volatile minimum level, WARNING until setLogLevel changes it, is compared by isLoggable against
 * each message's level. Both log overloads and debugLog check isLoggable before writing, while
 * logUnconditional skips the check and writes at info priority.
 */
package adsmanager.core.utils;

import adsmanager.core.api.LogLevel;

import android.util.Log;

import org.jetbrains.annotations.NotNull;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;


public final class WildLogger {
    @NotNull
    public static final WildLogger INSTANCE = new WildLogger();
    /**
     * Volatile so a level set on one thread is seen by logging calls on other threads without
     * locking.
     */
    @NotNull
    private static volatile LogLevel logLevel = LogLevel.WARNING;
    @NotNull
    private static final String TAG = "WildAdsSDK";

    private WildLogger() {
    }

    @NotNull
    public static LogLevel getLogLevel() {

        return WildLogger.logLevel;
    }

    public static void setLogLevel(@NotNull
                                          LogLevel logLevel) {
        WildLogger.logLevel = logLevel;
    }

    /**
     * Ranks levels from VERBOSE 0 up to ERROR 4, and isLoggable depends on this order.
     */
    private static int getSeverity(LogLevel level) {
        switch (level) {
            case VERBOSE:
                return 0;
            case DEBUG:
                return 1;
            case INFO:
                return 2;
            case WARNING:
                return 3;
            case ERROR:
                return 4;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public static boolean isLoggable(@NotNull LogLevel level) {

        // With the default WARNING (3), INFO (2) is dropped and ERROR (4) passes; setting VERBOSE
        // (0) lets every level through.
        return INSTANCE.getSeverity(level) >= INSTANCE.getSeverity(logLevel);
    }

    public static void logUnconditional(@NotNull
                                               String message) {
        Log.i("WildAdsSDK", message);
    }

    /**
     * Takes a Function0 so the message string is only built when DEBUG passes the check; otherwise
     * the lambda never runs.
     */
    public static void debugLog(@NotNull
                                       Function0 message) {

        LogLevel level = LogLevel.DEBUG;
        if (INSTANCE.isLoggable(level)) {
            log((String) message.invoke(), level);
        }

    }

    /**
     * Same routing as the two-argument log, also handing the throwable to Log so its stack trace
     * is written with the message.
     */
    public static void log(@NotNull
                                  String message, @NotNull
                                  LogLevel level, @NotNull
                                  Throwable throwable) {
        if (INSTANCE.isLoggable(level)) {
            switch (level) {
                case VERBOSE:
                    Log.v("WildAdsSDK", message, throwable);
                    return;
                case DEBUG:
                    Log.d("WildAdsSDK", message, throwable);
                    return;
                case INFO:
                    Log.i("WildAdsSDK", message, throwable);
                    return;
                case WARNING:
                    Log.w("WildAdsSDK", message, throwable);
                    return;
                case ERROR:
                    Log.e("WildAdsSDK", message, throwable);
                    return;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }

    }

    public static void log(@NotNull
                                  String message, @NotNull
                                  LogLevel level) {
        if (INSTANCE.isLoggable(level)) {
            // Each level goes to the Log priority of the same rank, WARNING to Log.w and ERROR to
            // Log.e.
            switch (level) {
                case VERBOSE:
                    Log.v("WildAdsSDK", message);
                    return;
                case DEBUG:
                    Log.d("WildAdsSDK", message);
                    return;
                case INFO:
                    Log.i("WildAdsSDK", message);
                    return;
                case WARNING:
                    Log.w("WildAdsSDK", message);
                    return;
                case ERROR:
                    Log.e("WildAdsSDK", message);
                    return;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }

    }
}
