/*
 * Persists last-session revenue values as strings in a private SharedPreferences file. It keeps
 * one cached and one shown value per ad type, plus one shown value not tied to any type. Every
 * save and load goes through write and read, which convert between double and string.
 */
package adsmanager.core.internal;

import adsmanager.core.api.AdType;

import android.content.Context;
import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import kotlin.text.StringsKt;


// SharedPreferences-backed store for last-session eCPM values.
//
// Stores String(Double) per slot.
public final class SharedPreferencesLastSessionEcpmStore implements LastSessionEcpmStore {

    private static final String PREFS_NAME = "wild_ads_last_session_ecpm";
    private static final String CACHED_PREFIX = "cached_";
    private static final String SHOWN_PREFIX = "shown_";
    private static final String SHOWN_ANY_TYPE_KEY = "shown_any_type";

    @NotNull
    public static final Companion Companion = new Companion();

    private final SharedPreferences prefs;

    public SharedPreferencesLastSessionEcpmStore(@NotNull Context context) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public Double loadCached(@NotNull AdType adType) {
        // Keys are a prefix plus the ad type's string value, so the cached and shown values of one
        // type never share a key.
        return read(CACHED_PREFIX + adType.getStringValue());
    }

    @Nullable
    @Override
    public Double loadShown(@NotNull AdType adType) {
        return read(SHOWN_PREFIX + adType.getStringValue());
    }

    @Nullable
    @Override
    public Double loadShownAnyType() {
        return read(SHOWN_ANY_TYPE_KEY);
    }

    @Override
    public void saveCached(@NotNull AdType adType, double maxRevenue) {
        write(CACHED_PREFIX + adType.getStringValue(), maxRevenue);
    }

    @Override
    public void saveShown(@NotNull AdType adType, double maxRevenue) {
        write(SHOWN_PREFIX + adType.getStringValue(), maxRevenue);
    }

    @Override
    public void saveShownAnyType(double maxRevenue) {
        write(SHOWN_ANY_TYPE_KEY, maxRevenue);
    }

    @Nullable
    private Double read(String key) {
        String raw = prefs.getString(key, null);
        // A missing key and a string that does not parse both give null, so callers cannot tell an
        // absent value from a corrupt one.
        return raw != null ? StringsKt.toDoubleOrNull(raw) : null;
    }

    private void write(String key, double value) {
        prefs.edit().putString(key, String.valueOf(value)).apply();
    }

    public static final class Companion {
        private Companion() {}
    }
}
