/*
 * Parses a JSON object of string pairs and merges it into one process-wide, insertion-ordered
 * header map that callers read back whole. For keys already stored, later JSON overwrites the
 * value. Input that fails to parse is logged and leaves the map as it was.
 */
package com.beltatia.platform.core;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public final class PlatformNetworking {
    @NotNull
    public static final PlatformNetworking INSTANCE = new PlatformNetworking();

    @NotNull
    private static final String tag = "PlatformNetworking";

    @NotNull
    private static final Map<String, String> persistentHeaders = new LinkedHashMap();

    @NotNull
    public static final String PlayerTokenHeader = "Wildlife-Platform-Player-Token";

    @NotNull
    public static final String PlayerIdHeader = "Wildlife-Platform-Player-Id";

    @NotNull
    public static final String TenantIdHeader = "Wildlife-Platform-Tenant-Id";

    private PlatformNetworking() {
    }

    public static final void setPlatformHeaderFromJSON(@NotNull String jsonData) {
        Map deserializedHeader;

        jsonData.getClass();

        try {
            Gson parser = new Gson();
            Object it = parser.fromJson(jsonData, new TypeToken<Map<String, String>>() {}.getType());

            // Throws when Gson yields null, as for the JSON literal null, so that case is logged
            // like a parse error instead of reaching putAll.
            it.getClass();
            deserializedHeader = (Map) it;
        } catch (Exception e) {
            Log.w(PlatformNetworking.tag, "Couldn't deserialize and store headers (" + jsonData + "), error: " + e.getMessage());
            return;
        }

        persistentHeaders.putAll(deserializedHeader);
    }

    @NotNull
    public final Map<String, String> getPlatformHeaders() {
        // Returns the live map itself, so later calls to setPlatformHeaderFromJSON show up in a
        // map obtained earlier.
        return persistentHeaders;
    }
}
