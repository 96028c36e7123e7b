package com.beltatia.platform.services.analytics.topaz;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Install facts that the legacy Topaz client keeps in the default preferences: the first-install id
 * ("fiu"), the activation and last access dates (yyyy-MM-dd), and the advertising id that its session
 * looked up. A missing value reads as "".
 */
public final class LegacyTopazInfoRetriever {
    /** Set by the Topaz client once its session has looked the advertising id up; null until then. */
    static volatile String advertisingId;

    private LegacyTopazInfoRetriever() {
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The first run is the one on which no first-install id is stored yet. */
    public static boolean legacyIsFirstRun(@NotNull Context context) {
        return !preferences(context).contains("fiu");
    }

    @NotNull
    public static String getLegacyFirstInstallId(@NotNull Context context) {
        return preferences(context).getString("fiu", "");
    }

    @NotNull
    public static String getActivationDate(@NotNull Context context) {
        return preferences(context).getString("activation_date", "");
    }

    @NotNull
    public static String getLastAccessDate(@NotNull Context context) {
        return preferences(context).getString("last_access", "");
    }

    @Nullable
    public static String getLegacyAdvertisingId() {
        return advertisingId;
    }
}
