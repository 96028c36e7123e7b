package com.beltatia.platform.services.purchases;

import java.util.Map;

import com.google.gson.reflect.TypeToken;

// Captures the generic payload map type for JSON deserialization.
public final class LocalPayloadManager$getMergedPayload$type$1 extends TypeToken<Map<String, ? extends String>> {
}
