package adsmanager.core.offline;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Source of connectivity-change notifications.
 */
public interface ConnectivitySignals {

    /** Begins listening. */
    void start(@NotNull Function1<? super String, Unit> onSignal);

    /** Stops listening and releases everything. Idempotent; never leaves a receiver registered. */
    void stop();
}
