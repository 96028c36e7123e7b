/*
 * Reasons a telemetry item can be dropped; ENTRIES is built once from values() and returned by
 * getEntries.
 */
package adsmanager.core.telemetry;

import org.jetbrains.annotations.NotNull;

import tennis.ads.b90;
import tennis.ads.p41;

public enum TelemetryDropReason {
    SERIES_CAP,
    TAG_REJECTED,
    SPOOL_FULL,
    SPOOL_EXPIRED,
    FLUSH_FAILED_PERMANENTLY;

    private static final p41 ENTRIES = b90.h(values());

    @NotNull
    public static p41 getEntries() {
        return ENTRIES;
    }
}
