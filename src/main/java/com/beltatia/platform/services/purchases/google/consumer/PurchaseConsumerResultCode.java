/*
 * Three outcomes of a purchase-consume attempt; getEntries returns an entries list built once from
 * values() when the class loads.
 */
package com.beltatia.platform.services.purchases.google.consumer;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PurchaseConsumerResultCode {
    SUCCESS,
    KEEP_TRYING,
    FAILURE;

    @NotNull
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
