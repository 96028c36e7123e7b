/*
 * Keeps one draw per sampler and compares it against a sample rate, so the same sampler always
 * gives the same answer for the same rate.
 */
package adsmanager.core.telemetry;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Per-event sampling decision.
 */
public final class TelemetrySampler {

    /**
     * The draw compared against a sample rate; a uniform random value in [0.0, 1.0)
     * unless one is given.
     */
    private final double subject;

    /** Uses the given subject as the draw. */
    public TelemetrySampler(final double subject) {
        this.subject = subject;
    }

    public TelemetrySampler(final double subject, final int mask, final DefaultConstructorMarker marker) {
        // Bit 0 of mask replaces the given subject with Math.random(), which is how the
        // no-argument constructor gets a random draw.
        this((mask & 1) != 0 ? Math.random() : subject);
    }

    /** Draws a uniform random subject. */
    public TelemetrySampler() {
        this(0.0, 1, null);
    }

    /**
     * Whether a call with the given rate survives. Strict less-than so
     * rate 0.0 kills everything and rate 1.0 kills nothing.
     */
    public boolean isSampledIn(final double sampleRate) {
        // Example: subject 0.3 passes at rate 0.5 and fails at rate 0.2.
        return subject < sampleRate;

    }
}
