/*
 * Two-valued outcome, CLEAR or BLOCKED. getEntries returns the constants as a list built once when
 * the class initializes.
 */
package adsmanager.core.mediation;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CreativeVerdict {
    CLEAR,
    BLOCKED;

    @NotNull
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
