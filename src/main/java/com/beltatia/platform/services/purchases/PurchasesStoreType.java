/*
 * Lists the two store backends that createStoreManager can build; GOOGLE is the settings default.
 */
package com.beltatia.platform.services.purchases;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum PurchasesStoreType {
    GOOGLE,
    FLEXION;

    /**
     * Built once from values() and returned by getEntries.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
