/*
 * The contract a crash reporter meets: log tagged error messages, named events with string
 * parameters, and session keys.
 */
package adsmanager.core.analytics;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface CrashReportContext {
    void logError(@NotNull String tag, @NotNull String message);

    void logEvent(@NotNull String name, @NotNull Map<String, String> params);

    void setSessionKeys(@NotNull SdkSessionKeys keys);
}
