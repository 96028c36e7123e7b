package adsmanager.core.mediation;

import org.jetbrains.annotations.NotNull;

import tennis.core.h61;
import tennis.core.n42;

public enum AdUnitLoadState {
    IDLE,
    QUEUED,
    LOADING,
    RETRY_WAIT,
    READY;

    /**
     * Built once from values() and shared by every getEntries call.
     */
    private static final h61 entries = n42.g(values());

    @NotNull
    public static h61 getEntries() {
        return entries;
    }

    /**
     * RETRY_WAIT does not count as pending; only QUEUED and LOADING do.
     */
    public final boolean isLoadPending() {
        return this == QUEUED || this == LOADING;
    }
}
