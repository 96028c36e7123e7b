package com.beltatia.platform.services.purchases;

import org.jetbrains.annotations.NotNull;

import tennis.core.EnumUtils;
import tennis.core.h61;

/**
 * Chooses which store the factory builds. GOOGLE is the default in PurchasesStoreSettings.
 */
public enum PurchasesStoreType {
    GOOGLE,
    FLEXION;

    private static final h61 $ENTRIES = EnumUtils.entriesOf(values());

    @NotNull
    public static h61 getEntries() {
        return $ENTRIES;
    }
}
