package adsmanager.core.offline;

import org.jetbrains.annotations.NotNull;

import tennis.ads.gj1;

/**
 * Source of connectivity-change notifications.
 */
public interface ConnectivitySignals {

    /** Begins listening. */
    void start(@NotNull gj1 onSignal);

    /** Stops listening and releases everything. Idempotent; never leaves a receiver registered. */
    void stop();
}
