package com.beltatia.platform.services.analytics.topaz;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Install facts that the legacy Topaz client keeps in the default preferences: the first-install id
 * ("fiu"), the activation and last access dates (yyyy-MM-dd), and the advertising id that its session
 * looked up. A missing value reads as "". The Topaz client writes them: the first-install facts once, the session count and
 * last access date at each session it opens.
 */
public final class LegacyTopazInfoRetriever {
    /** Set by the Topaz client once its session has looked the advertising id up; null until then. */
    static volatile String advertisingId;

    /** Whether the last init found no first-install id stored; null before any init. */
    private static volatile Boolean firstRun;

    private LegacyTopazInfoRetriever() {
    }

    /** Notes whether this run is the first, before the Topaz client stores this install's facts. */
    public static void init(@NotNull Context context) {
        firstRun = !preferences(context).contains("fiu");
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The first run is the one on which no first-install id is stored yet (as init found it, once it ran). */
    public static boolean legacyIsFirstRun(@NotNull Context context) {
        Boolean first = firstRun;
        return first != null ? first : !preferences(context).contains("fiu");
    }

    /** The number of sessions that the Topaz client opened on this install. */
    public static long getSessionCount(@NotNull Context context) {
        return preferences(context).getLong("session_count", 0L);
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
