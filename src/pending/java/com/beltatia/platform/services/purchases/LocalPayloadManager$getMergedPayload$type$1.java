package com.beltatia.platform.services.purchases;

import java.util.Map;

import tennis.core.rk4;

// Captures the generic payload map type for JSON deserialization.
public final class LocalPayloadManager$getMergedPayload$type$1 extends rk4<Map<String, ? extends String>> {
}
