/*
 * Implements CrashReportContext with empty methods, so a caller holding the shared INSTANCE can
 * log errors, events and session keys with no effect and without null checks.
 */
package adsmanager.core.analytics;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class NoOpCrashReportContext implements CrashReportContext {

    @NotNull
    public static final NoOpCrashReportContext INSTANCE = new NoOpCrashReportContext();

    private NoOpCrashReportContext() {}

    @Override
    public void logError(@NotNull String tag, @NotNull String message) {
    }

    @Override
    public void logEvent(@NotNull String event, @NotNull Map<String, String> params) {
    }

    @Override
    public void setSessionKeys(@NotNull SdkSessionKeys keys) {
    }
}
