/*
 * Sends SDK errors, analytics events and session identifiers to Firebase Crashlytics through the
 * CrashReportContext interface. Each method fetches the Crashlytics instance on every call and
 * catches any Throwable, passing only the exception's simple class name to WildLogger at DEBUG, so
 * a crash-reporting failure never reaches the caller. Events are formatted by
 * FirebaseBreadcrumbs.render before they are logged.
 */
package adsmanager.core.analytics;

import adsmanager.core.api.LogLevel;
import adsmanager.core.utils.WildLogger;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class FirebaseCrashReportContext implements CrashReportContext {

    @NotNull
    public static final FirebaseCrashReportContext INSTANCE = new FirebaseCrashReportContext();

    private FirebaseCrashReportContext() {}

    @NotNull
    private static final String PREFIX = "wild_ads_";

    @Override
    public void logError(@NotNull final String tag, @NotNull final String message) {
        try {
            // Errors go out as plain log lines with the same '[wild-ads]' prefix the breadcrumbs
            // use. For example, tag 'Load' and message 'timeout' give '[wild-ads] Load timeout'.
            FirebaseCrashlytics.getInstance().log("[wild-ads] " + tag + " " + message);
        } catch (Throwable throwable) {
            WildLogger.INSTANCE.log("[Analytics] crash log unavailable reason=" + throwable.getClass().getSimpleName(), LogLevel.DEBUG);
        }
    }

    @Override
    public void logEvent(@NotNull final String event, @NotNull final Map<String, String> params) {
        try {
            FirebaseCrashlytics.getInstance().log(FirebaseBreadcrumbs.INSTANCE.render(event, params));
        } catch (Throwable throwable) {
            WildLogger.INSTANCE.log("[Analytics] crash log unavailable reason=" + throwable.getClass().getSimpleName(), LogLevel.DEBUG);
        }
    }

    @Override
    public void setSessionKeys(@NotNull final SdkSessionKeys keys) {
        try {
            // Keys are set one after another. If a call throws partway through, the keys already
            // set stay in place and the remaining ones are skipped.
            FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
            // Each key name is PREFIX followed by a suffix, for example 'wild_ads_runtime_id'.
            instance.setCustomKey(PREFIX + "runtime_id", keys.getRuntimeId());
            instance.setCustomKey(PREFIX + "user_id", keys.getUserId());
            instance.setCustomKey(PREFIX + "fiu", keys.getFirstInstallId());
            instance.setCustomKey(PREFIX + "project_id", keys.getProjectId());
            instance.setCustomKey(PREFIX + "environment", keys.getEnvironment());
            instance.setCustomKey(PREFIX + "webview_version", keys.getWebViewVersion());
        } catch (Throwable throwable) {
            WildLogger.INSTANCE.log("[Analytics] crash context unavailable reason=" + throwable.getClass().getSimpleName(), LogLevel.DEBUG);
        }
    }
}
