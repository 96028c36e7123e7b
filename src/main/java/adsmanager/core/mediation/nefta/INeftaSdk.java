/*
 * Describes what the core calls on an installed Nefta SDK: initialization with consent and
 * optimization type, consent updates, insight requests, priced-load reports and timing values in
 * milliseconds. NeftaController obtains the implementation, calls initialize from start and
 * setUserConsent afterwards, and NeftaPlan hands the same instance to ad requests.
 */
package adsmanager.core.mediation.nefta;

import adsmanager.core.api.AdType;
import adsmanager.core.configuration.NeftaOptimizationType;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

/**
 * The parts of the Nefta SDK the core uses. An implementation is provided
 * through {@code ServiceLoader}; see {@code NeftaController.Companion.installedSdk()}.
 */
public interface INeftaSdk {

    /** The version the Nefta SDK reports. */
    @NotNull
    String getSdkVersion();

    /**
     * Initializes the SDK and signals {@code callback} with what actually
     * happened.
     */
    void initialize(@NotNull Context context, @NotNull String appId, @NotNull NeftaOptimizationType type, boolean hasConsent,
            @NotNull Function1<? super NeftaInitResult, Unit> callback);

    /** Forwards the resolved user consent. */
    void setUserConsent(boolean hasConsent);

    /** Asks Nefta for an insight for {@code adUnitId} and hands the answer to {@code callback}. */
    void requestInsight(@NotNull AdType adType, @NotNull String adUnitId, @NotNull Function1<? super NeftaInsight, Unit> callback);

    /** Reports whether a load for {@code adUnitId} was priced. */
    void onLoadPriced(@NotNull String adUnitId, boolean priced);

    /** How long to wait for Nefta's first response for {@code adType}. */
    long firstResponseTimeoutMs(@NotNull AdType adType);

    /**
     * Read by NeftaController.onResult only to log it as gtc_ms once initialization reports ready.
     */
    long getGlobalTrackCooldownMs();

    /**
     * Read by NeftaController.onResult only to log it as backfill_delay_ms once initialization
     * reports ready.
     */
    long getBackfillTrackDelayMs();

    /** How long a failed insight request for {@code adUnitId} waits before it may ask again. */
    long retryDelayMs(@NotNull String adUnitId);
}
