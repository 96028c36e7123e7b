/*
 * Persists a list of doubles for each ad type in a private SharedPreferences file, one string per
 * ad type. save joins the list with commas and load splits it back, dropping any part that fails
 * to parse. For example, [1.5, 2.0] is stored as "1.5,2.0" and reads back as the same two values.
 */
package adsmanager.core.internal;

import adsmanager.core.api.AdType;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

// SharedPreferences-backed store for ECPM User Floor history.
//
// Each ad type's history is persisted as a comma-joined list of doubles under a
// separate key.
public final class SharedPreferencesEcpmUserFloorStore implements EcpmUserFloorStore {

    private static final String PREFS_NAME = "wild_ads_ecpm_user_floor";
    private static final String KEY_PREFIX = "history_";
    private static final String SEPARATOR = ",";

    @NotNull
    public static final Companion Companion = new Companion();

    private final SharedPreferences prefs;

    public SharedPreferencesEcpmUserFloorStore(@NotNull Context context) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String key(AdType adType) {
        // The key is the prefix plus the ad type's string value, so each ad type has its own
        // entry.
        return KEY_PREFIX + adType.getStringValue();
    }

    @NotNull
    @Override
    public List<Double> load(@NotNull AdType adType) {
        String raw = prefs.getString(key(adType), null);
        if (raw != null) {
            // A case-sensitive split with limit 0 keeps every part. An empty stored string yields
            // one empty part, which fails to parse, so load returns an empty list.
            List<String> parts = StringsKt.split(raw, new String[]{SEPARATOR}, false, 0);
            List<Double> out = new ArrayList<>();
            for (String p : (Iterable<String>) parts) {
                // Entries that don't parse as a double are skipped.
                Double d = StringsKt.toDoubleOrNull(p);
                if (d != null) {
                    out.add(d);
                }
            }
            return out;
        }
        // A missing key gives CollectionsKt.emptyList() rather than null.
        return CollectionsKt.emptyList();
    }

    @Override
    public void save(@NotNull AdType adType, @NotNull List<Double> window) {
        // Limit -1 means no truncation, so the whole window is written. apply() writes to disk
        // asynchronously.
        String joined = CollectionsKt.joinToString((Iterable) window, SEPARATOR, "", "", -1, "...", null);
        prefs.edit().putString(key(adType), joined).apply();
    }

    public static final class Companion {
        private Companion() {}
    }
}
