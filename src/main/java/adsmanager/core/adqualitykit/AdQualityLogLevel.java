/*
 * Four severities, from DEBUG up to ERROR; the logger passes one of them with every message it
 * hands to its sink.
 */
package adsmanager.core.adqualitykit;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AdQualityLogLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR;

    private static final EnumEntries<AdQualityLogLevel> $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<AdQualityLogLevel> getEntries() {
        return $ENTRIES;
    }
}
