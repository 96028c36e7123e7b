/*
 * Lists the load lifecycle states of an ad unit. isLoadPending is true only for QUEUED and
 * LOADING, so an ad unit in RETRY_WAIT is not counted as pending.
 */
package adsmanager.core.mediation;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AdUnitLoadState {
    IDLE,
    QUEUED,
    LOADING,
    RETRY_WAIT,
    READY;

    private static final EnumEntries<AdUnitLoadState> entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<AdUnitLoadState> getEntries() {
        return entries;
    }

    public final boolean isLoadPending() {
        return this == QUEUED || this == LOADING;
    }
}
