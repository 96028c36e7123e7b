/*
 * Immutable bundle that NeftaController.plan() builds only in optimized mode, pairing the running
 * SDK with the insight timeout, track-release timeout and retry delay from NeftaConfig, all in
 * milliseconds.
 */
package adsmanager.core.mediation.nefta;

import org.jetbrains.annotations.NotNull;

/** The SDK and the timings an ad request runs with. */
public final class NeftaPlan {
    private final long insightTimeoutMs;
    private final long retryDelayMs;

    /**
     * Always the instance NeftaController held when plan() ran, so a request keeps using it even
     * if that field is cleared later.
     */
    @NotNull
    private final INeftaSdk sdk;

    private final long trackReleaseTimeoutMs;

    public NeftaPlan(
        @NotNull final INeftaSdk sdk,
        final long insightTimeoutMs,
        final long trackReleaseTimeoutMs,
        final long retryDelayMs
    ) {
        this.sdk = sdk;
        this.insightTimeoutMs = insightTimeoutMs;
        this.trackReleaseTimeoutMs = trackReleaseTimeoutMs;
        this.retryDelayMs = retryDelayMs;
    }

    public final long getInsightTimeoutMs() {
        return insightTimeoutMs;
    }

    public final long getRetryDelayMs() {
        return retryDelayMs;
    }

    /** The SDK this request was planned against. */
    @NotNull
    public final INeftaSdk getSdk() {
        return sdk;
    }

    public final long getTrackReleaseTimeoutMs() {
        return trackReleaseTimeoutMs;
    }
}
