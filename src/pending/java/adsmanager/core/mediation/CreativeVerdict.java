/*
 * Two-valued outcome, CLEAR or BLOCKED. getEntries returns the constants as a list built once when
 * the class initializes.
 */
package adsmanager.core.mediation;

import org.jetbrains.annotations.NotNull;

import tennis.ads.EnumEntries;
import tennis.ads.EnumEntriesSupport;

public enum CreativeVerdict {
    CLEAR,
    BLOCKED;

    @NotNull
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesSupport.enumEntries(values());
}
