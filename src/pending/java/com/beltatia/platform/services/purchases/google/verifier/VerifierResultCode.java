package com.beltatia.platform.services.purchases.google.verifier;

import org.jetbrains.annotations.NotNull;

import tennis.core.EnumEntries;
import tennis.core.Enums;

public enum VerifierResultCode {
    SUCCESS,
    KEEP_TRYING,
    FAILURE
    ;

    private static final EnumEntries $ENTRIES = Enums.enumEntries(values());

    @NotNull
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
