package adsmanager.core.mediation;

import adsmanager.core.api.LogLevel;
import adsmanager.core.internal.Clock;
import adsmanager.core.internal.SystemClock;
import adsmanager.core.utils.WildLogger;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Holds one slot's show latch. The timeout is a backstop that releases a latch whose show-end
 * callback was lost.
 */
public final class ShowLatchHolder {
    /**
     * Starts IDLE, so isShowing is false before any take.
     */
    private final AtomicReference<ShowLatch> latch = new AtomicReference<>(ShowLatch.Companion.getIDLE());
    private final Clock clock;
    private final long timeoutMs;

    /** Uses the system clock and a 3-minute backstop timeout. */
    public ShowLatchHolder() { this(SystemClock.INSTANCE, 3 * 60_000L); }

    public ShowLatchHolder(@NotNull Clock clock, long timeoutMs) {
        this.clock = clock;
        this.timeoutMs = timeoutMs;
    }

    /** Uses [SystemClock] when bit 1 of [mask] is set and a 3-minute timeout when bit 2 is set. */
    public ShowLatchHolder(Clock clock, long timeoutMs, int mask, DefaultConstructorMarker marker) {
        // 180000 is the same 3-minute backstop as in the no-argument constructor.
        this((mask & 1) != 0 ? SystemClock.INSTANCE : clock, (mask & 2) != 0 ? 180000L : timeoutMs);
    }

    @NotNull private ShowLatch resolve() {
        ShowLatch held = latch.get();
        long now = clock.nowMs();
        // A latch that has not expired is returned untouched. Expiry is judged against this
        // holder's clock and timeoutMs.
        if (!held.hasExpired(now, timeoutMs)) return held;
        WildLogger.INSTANCE.log(
                "[Show] backstop released a stuck show latch ad_unit=" + held.getAdUnitId()
                        + " elapsed_ms=" + held.elapsedMs(now) + " timeout_ms=" + timeoutMs
                        + " — onAdHidden/onAdDisplayFailed was lost for this ad",
                LogLevel.WARNING);
        // CAS: a losing CAS means a concurrent re-take arrived first, which must not be overwritten.
        ShowLatch idle = ShowLatch.Companion.getIDLE();
        // Retries only while the latch still holds the expired value. Once anything else is
        // stored, that value is left in place.
        while (!latch.compareAndSet(held, idle)) {
            if (latch.get() != held) break;
        }
        // IDLE is returned even when a concurrent take won the race, so this one call may report
        // not-showing.
        return ShowLatch.Companion.getIDLE();
    }

    /**
     * Reading can release an expired latch as a side effect and log a warning.
     */
    public boolean isShowing() { return resolve().isShowing(); }

    /** Takes the latch (onAdDisplayed), attributing to [adUnitId] for the later [release]. */
    public void take(@NotNull String adUnitId) {
        // Overwrites whatever is held, including a live latch, and restarts its timer.
        latch.set(ShowLatch.Companion.showing(adUnitId, clock.nowMs()));
    }

    /**
     * Releases on hidden / display-failed through [ShowLatch#releasedBy]. Atomic via updateAndGet.
     */
    public void release(@NotNull String adUnitId) {
        // updateAndGet may run the function more than once under contention, so releasedBy must
        // have no side effects.
        latch.updateAndGet(it -> it.releasedBy(adUnitId));
    }
}
