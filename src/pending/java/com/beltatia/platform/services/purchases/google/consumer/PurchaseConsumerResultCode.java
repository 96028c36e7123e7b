package com.beltatia.platform.services.purchases.google.consumer;

import org.jetbrains.annotations.NotNull;

import tennis.core.h61;
import tennis.core.n42;

/**
 * Three consume outcomes. getEntries is built once from values(), so it keeps declaration order.
 */
public enum PurchaseConsumerResultCode {
    SUCCESS,
    KEEP_TRYING,
    FAILURE;

    @NotNull
    public static h61 getEntries() {
        return $ENTRIES;
    }

    private static final h61 $ENTRIES = n42.g(values());
}
