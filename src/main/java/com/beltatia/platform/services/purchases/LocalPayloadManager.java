package com.beltatia.platform.services.purchases;

import android.content.SharedPreferences;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.google.gson.Gson;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Manages local payload storage and merging for purchase operations.
 * 
 * This manager handles:
 * - Persisting custom payloads to SharedPreferences
 * - Merging payloads from multiple sources (stored + builder callback)
 * - Managing payload lifecycle (save, retrieve, delete)
 * 
 * Payloads are stored under keys built from transaction IDs or product SKUs.
 * 
 * @param sharedPreferences The [SharedPreferences] instance used for persistent storage
 * @param payloadBuilder The [PayloadBuilder] instance for generating fresh payloads
 * @param gson The JSON serializer used for serialization/deserialization
 */
public final class LocalPayloadManager {
    /**
     * Every key is this prefix, a colon, then a transaction id or a SKU, all in one namespace. A
     * transaction id equal to a SKU therefore uses the same key.
     */
    @NotNull
    public static final String SHARED_CUSTOM_PAYLOAD_PREFIX = "PURCHASES_CUSTOM_PAYLOAD";

    @NotNull private final SharedPreferences sharedPreferences;
    @NotNull private final PayloadBuilder payloadBuilder;
    @NotNull private final Gson gson;

    public LocalPayloadManager(@NotNull SharedPreferences sharedPreferences, @NotNull PayloadBuilder payloadBuilder, @NotNull Gson gson) {

        this.sharedPreferences = sharedPreferences;
        this.payloadBuilder = payloadBuilder;
        this.gson = gson;
    }

    /**
     * Deletes stored payload for a transaction ID and/or SKU.
     * 
     * @param developerPayload The transaction identifier
     * @param itemSku The product SKU
     */
    public final void deletePayload(@Nullable String developerPayload, @Nullable String itemSku) {
        // Null or empty values are skipped, so the bare "PURCHASES_CUSTOM_PAYLOAD:" key is never
        // touched. Each removal is applied on its own.
        if (developerPayload != null && !developerPayload.isEmpty()) {
            String key = SHARED_CUSTOM_PAYLOAD_PREFIX + ":" + developerPayload;
            sharedPreferences.edit().remove(key).apply();
        }

        if (itemSku != null && !itemSku.isEmpty()) {
            String key = SHARED_CUSTOM_PAYLOAD_PREFIX + ":" + itemSku;
            sharedPreferences.edit().remove(key).apply();
        }
    }

    /**
     * Gets merged payload from all sources (stored payload + builder callback).
     * 
     * Merge priority (later overwrites earlier):
     * 1. Stored payload in SharedPreferences (if exists)
     * 2. Fields from PayloadBuilder
     * 
     * @param developerPayload The transaction identifier for payload lookup
     * @param itemSku The product SKU for payload lookup
     * @return Merged payload map with all custom data
     */
    @NotNull
    public final Map<String, String> getMergedPayload(@Nullable String developerPayload, @NotNull String itemSku) {
        // The subclass keeps the Map<String, String> type argument available at runtime for
        // parsing.
        Type type = new LocalPayloadManager$getMergedPayload$type$1().getType();

        Map merged;
        try {
            // Only one stored payload is used: the transaction-id entry if present, otherwise the
            // SKU entry. The two are never combined.
            String stored = getPayload(developerPayload, itemSku);
            Map storedMap = null;
            if (stored != null) {
                storedMap = (Map) this.gson.fromJson(stored, type);
            }

            if (storedMap != null) {
                merged = new LinkedHashMap(storedMap);
            } else {
                merged = new LinkedHashMap();
            }
        } catch (Exception e) {
            merged = new LinkedHashMap();
        }

        // Builder fields overwrite stored ones with the same key. Example: stored {a=1, b=2} and
        // builder {b=3} give {a=1, b=3}. A null builder result leaves the stored map unchanged.
        Map<String, String> dynamic = payloadBuilder.onPayloadRequested(itemSku);
        if (dynamic != null) {
            for (Map.Entry<String, String> entry : dynamic.entrySet()) {
                merged.put(entry.getKey(), entry.getValue());
            }
        }

        // Insertion order is kept: stored keys first, then keys added by the builder.
        return merged;
    }

    /**
     * Retrieves stored payload JSON from SharedPreferences.
     * 
     * Attempts to retrieve payload in the following order:
     * 1. By transaction ID (if provided)
     * 2. By SKU (if not empty)
     * 
     * @param developerPayload The transaction identifier
     * @param itemSku The product SKU
     * @return JSON string of stored payload, or null if not found
     */
    @Nullable
    public final String getPayload(@Nullable String developerPayload, @NotNull String itemSku) {
        if (developerPayload != null && !developerPayload.isEmpty()) {
            String key = SHARED_CUSTOM_PAYLOAD_PREFIX + ":" + developerPayload;
            String value = this.sharedPreferences.getString(key, null);
            if (value != null) {
                return value;
            }
        }

        // The SKU entry is read only when the transaction id is missing, empty or has no stored
        // value.
        if (!itemSku.isEmpty()) {
            String key = SHARED_CUSTOM_PAYLOAD_PREFIX + ":" + itemSku;
            String value = this.sharedPreferences.getString(key, null);
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    /**
     * Saves the current payload to SharedPreferences keyed by SKU.
     * 
     * @param itemSku The product SKU
     */
    public final void savePayloadBySku(@NotNull String itemSku) {
        // Without this check an empty SKU would write to the bare "PURCHASES_CUSTOM_PAYLOAD:" key.
        if (itemSku.isEmpty()) {
            return;
        }

        String key = SHARED_CUSTOM_PAYLOAD_PREFIX + ":" + itemSku;
        // Each call overwrites the previous value for this SKU; a null builder result leaves it
        // unchanged.
        Map payload = payloadBuilder.onPayloadRequested(itemSku);
        if (payload == null) {
            return;
        }

        String json = gson.toJson(payload);
        this.sharedPreferences.edit().putString(key, json).apply();
    }

    /**
     * Saves the merged payload to SharedPreferences keyed by transaction ID.
     * 
     * Calling it multiple times with the same transaction ID
     * will not overwrite the first saved value.
     * 
     * @param developerPayload The transaction identifier
     * @param itemSku The product SKU (for dynamic payload generation)
     */
    public final void savePayloadByTransactionId(@Nullable String developerPayload, @NotNull String itemSku) {
        if (developerPayload == null || developerPayload.isEmpty()) {
            return;
        }

        String key = SHARED_CUSTOM_PAYLOAD_PREFIX + ":" + developerPayload;
        
        // Only save if this transaction ID hasn't been saved before (idempotent)
        boolean alreadySaved = this.sharedPreferences.contains(key);
        // The first non-empty save for a transaction id wins. The merge passes a null id, so it
        // uses the SKU entry plus builder fields. An empty merge writes nothing, so a later call
        // can still save.
        if (!alreadySaved) {
            Map<String, String> mergedPayload = getMergedPayload(null, itemSku);
            if (!mergedPayload.isEmpty()) {
                String json = this.gson.toJson(mergedPayload);
                this.sharedPreferences.edit().putString(key, json).apply();
            }
        }
    }

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
