/*
 * Keeps at most one pending InterruptedView as a JSON string under a single key in a private
 * SharedPreferences file. save overwrites any earlier entry, load decodes it without removing it,
 * and clear deletes it. A caller that wants to consume the view calls load and then clear.
 */
package adsmanager.core.internal;

import android.content.Context;
import android.content.SharedPreferences;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlinx.serialization.json.JsonKt;
import kotlin.Unit;
import kotlinx.serialization.SerializationException;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonBuilder;

// SharedPreferences-backed store for the pending interrupted view.
//
// Uses commit() (synchronous) rather than apply().
//
// JSON encoding is centralised on a single shared Json instance.
public final class SharedPreferencesInterruptedViewStore implements InterruptedViewStore {

    private static final String PREFS_NAME = "wild_ads_interrupted_view";
    private static final String KEY_PENDING = "pending_view";

    @NotNull
    public static final Companion Companion = new Companion();

    /**
     * Ignoring unknown keys lets load decode JSON that has fields the current InterruptedView does
     * not declare, instead of failing.
     */
    private static final Json json = JsonKt.Json(Json.Default, (JsonBuilder v) -> {
        v.setIgnoreUnknownKeys(true);
        return Unit.INSTANCE;
    });

    private final SharedPreferences prefs;

    public SharedPreferencesInterruptedViewStore(@NotNull Context context) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void save(@NotNull InterruptedView view) {
        SharedPreferences.Editor editor = prefs.edit();
        String encoded = json.encodeToString((KSerializer) InterruptedView.Companion.serializer(), view);
        // commit() blocks until the write is persisted, so the entry is stored before save
        // returns.
        editor.putString(KEY_PENDING, encoded).commit();
    }

    @Nullable
    @Override
    public InterruptedView load() {
        String encoded = prefs.getString(KEY_PENDING, null);
        if (encoded == null) {
            return null;
        }
        // Only SerializationException is caught. The bad payload stays stored, so every load
        // returns null until save or clear replaces it.
        try {
            return (InterruptedView) json.decodeFromString((KSerializer) InterruptedView.Companion.serializer(), encoded);
        } catch (SerializationException e) {
            // Corrupt payload — treat as if nothing was pending.
            return null;
        }
    }

    @Override
    public void clear() {
        prefs.edit().remove(KEY_PENDING).commit();
    }

    public static final class Companion {
        private Companion() {}
    }
}
