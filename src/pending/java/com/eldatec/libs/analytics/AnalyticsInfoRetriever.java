package com.eldatec.libs.analytics;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tennis.core.AnalyticsInfoStore;

/**
 * Read-only access to install and session facts kept by the info store.
 */
public final class AnalyticsInfoRetriever {
    @NotNull
    public static final AnalyticsInfoRetriever INSTANCE = new AnalyticsInfoRetriever();

    private AnalyticsInfoRetriever() {
    }

    /**
     * Every getter except getAdvertisingId initializes the store first, so the install info map is
     * filled before it is read.
     */
    public static final boolean isFirstRun(@NotNull final Context context) {
        AnalyticsInfoStore.initialize(context);
        // Only the exact string "true" counts; a missing key reads as false.
        return "true".equals(AnalyticsInfoStore.installInfo.get("FIRSTRUN"));
    }

    public static final boolean isFirstInstall(@NotNull final Context context) {
        AnalyticsInfoStore.initialize(context);
        return "true".equals(AnalyticsInfoStore.installInfo.get("FIRSTINSTALL"));
    }

    @NotNull
    public static final String getFirstInstallId(@NotNull final Context context) {
        AnalyticsInfoStore.initialize(context);
        String firstInstallId = (String) AnalyticsInfoStore.installInfo.get("fiu");
        // Throws NullPointerException if the key was never stored, rather than returning null.
        Objects.requireNonNull(firstInstallId);
        return firstInstallId;
    }

    @NotNull
    public static final String getLastAccessDate(@NotNull final Context context) {
        AnalyticsInfoStore.initialize(context);
        String lastAccessDate = (String) AnalyticsInfoStore.installInfo.get("last_access");
        Objects.requireNonNull(lastAccessDate);
        return lastAccessDate;
    }

    /**
     * Does not initialize the store; this stays null until the background lookup started by the
     * session has finished.
     */
    @Nullable
    public static final String getAdvertisingId(@NotNull final Context context) {
        return AnalyticsInfoStore.advertisingId;
    }

    @NotNull
    public static final String getFirstInstallAppVersion(@NotNull final Context context) {
        AnalyticsInfoStore.initialize(context);
        Object versionName = AnalyticsInfoStore.installInfo.get("first_install_version_name");
        Object versionCode = AnalyticsInfoStore.installInfo.get("first_install_version_code");
        // Gives for example "1.2.0 (45)"; missing values print as "null (null)".
        String format = String.format("%s (%s)", versionName, versionCode);
        return format;
    }

    @NotNull
    public static final String getActivationDate(@NotNull final Context context) {
        AnalyticsInfoStore.initialize(context);
        String activationDate = (String) AnalyticsInfoStore.installInfo.get("activation_date");
        Objects.requireNonNull(activationDate);
        return activationDate;
    }

    public static final long getSessionCount(@NotNull Context context) {
        AnalyticsInfoStore.initialize(context);
        // Defaults to 1 when no count has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("session_count", 1L);
    }
}
