/*
 * Enumerates two reason constants, each carrying the fixed snake_case string that getValue
 * returns. getEntries exposes the constants in declaration order as Kotlin EnumEntries.
 */
package adsmanager.core.analytics;

import org.jetbrains.annotations.NotNull;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;


public enum NoFillReason {
    NOT_INITIALIZED("not_initialized"),
    NO_CACHED_AD("no_cached_ad");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    @NotNull
    private final String value;

    @NotNull
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    NoFillReason(String value) {
        this.value = value;
    }

    @NotNull
    public final String getValue() {
        return this.value;
    }
}
