/*
 * Reasons a telemetry item can be dropped; ENTRIES is built once from values() and returned by
 * getEntries.
 */
package adsmanager.core.telemetry;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TelemetryDropReason {
    SERIES_CAP,
    TAG_REJECTED,
    SPOOL_FULL,
    SPOOL_EXPIRED,
    FLUSH_FAILED_PERMANENTLY;

    private static final EnumEntries<TelemetryDropReason> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<TelemetryDropReason> getEntries() {
        return ENTRIES;
    }
}
