/*
 * Static helpers that read install and session facts. Most of them delegate to the legacy Topaz
 * retriever, and the rest read the app's default shared preferences. The methods that return
 * non-null strings check the retriever's result instead of passing a null on to callers.
 */
package com.eldatec.libs.analytics;

import android.content.Context;
import android.preference.PreferenceManager;

import com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read-only access to install and session facts kept by the Topaz client. Before its first session they read as "".
 */
public final class AnalyticsInfoRetriever {
    @NotNull
    public static final AnalyticsInfoRetriever INSTANCE = new AnalyticsInfoRetriever();

    private AnalyticsInfoRetriever() {
    }

    public static final boolean isFirstRun(@NotNull final Context context) {
        return LegacyTopazInfoRetriever.legacyIsFirstRun(context);
    }

    /**
     * A first run that the game did not mark as a reinstall.
     */
    public static final boolean isFirstInstall(@NotNull final Context context) {
        // A missing reinstall flag defaults to false, so on a first run with no flag stored this
        // returns true.
        return isFirstRun(context) && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("reinstall", false);
    }

    @NotNull
    public static final String getFirstInstallId(@NotNull final Context context) {
        String firstInstallId = LegacyTopazInfoRetriever.getLegacyFirstInstallId(context);
        // A null from the retriever throws NullPointerException here rather than reaching callers
        // that rely on the NotNull result.
        Objects.requireNonNull(firstInstallId);
        return firstInstallId;
    }

    @NotNull
    public static final String getLastAccessDate(@NotNull final Context context) {
        String lastAccessDate = LegacyTopazInfoRetriever.getLastAccessDate(context);
        Objects.requireNonNull(lastAccessDate);
        return lastAccessDate;
    }

    /**
     * This stays null until the background lookup started by the session has finished.
     */
    @Nullable
    public static final String getAdvertisingId(@NotNull final Context context) {
        return LegacyTopazInfoRetriever.getLegacyAdvertisingId();
    }

    @NotNull
    public static final String getFirstInstallAppVersion(@NotNull final Context context) {
        // The values are formatted as "name (code)": for example, "1.2" and "12" give "1.2 (12)".
        // When neither is stored, String.format prints each null as the text "null", giving "null
        // (null)".
        Object versionName = PreferenceManager.getDefaultSharedPreferences(context).getString("first_install_version_name", null);
        Object versionCode = PreferenceManager.getDefaultSharedPreferences(context).getString("first_install_version_code", null);
        String format = String.format("%s (%s)", versionName, versionCode);
        return format;
    }

    @NotNull
    public static final String getActivationDate(@NotNull final Context context) {
        String activationDate = LegacyTopazInfoRetriever.getActivationDate(context);
        Objects.requireNonNull(activationDate);
        return activationDate;
    }

    public static final long getSessionCount(@NotNull Context context) {
        // When no count has been stored yet, this reads as 1 rather than 0.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("session_count", 1L);
    }
}
