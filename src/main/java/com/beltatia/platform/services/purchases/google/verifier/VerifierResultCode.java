/*
 * Enumerates three result codes, SUCCESS, KEEP_TRYING and FAILURE, and exposes them through
 * getEntries as a Kotlin EnumEntries list built once from values().
 */
package com.beltatia.platform.services.purchases.google.verifier;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum VerifierResultCode {
    SUCCESS,
    KEEP_TRYING,
    FAILURE
    ;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
