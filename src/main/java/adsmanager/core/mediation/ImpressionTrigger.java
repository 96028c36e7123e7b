/*
 * Guards an impression so that only the first of several reporting paths runs the pipeline, with
 * an optional fallback timer for when none arrives. armDeadline schedules the timeout through the
 * DelayedRunner, claim flips an atomic flag once and cancels any pending timer, and reset clears
 * both so the same trigger can be reused. The fallback is armed only when the config enables both
 * the revenue callback and the display fallback.
 */
package adsmanager.core.mediation;

import adsmanager.core.configuration.ImpressionTriggerConfig;
import adsmanager.core.internal.DelayedHandle;
import adsmanager.core.internal.DelayedRunner;
import adsmanager.core.internal.MainThreadDelayedRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * The post-show impression trigger: a one-shot claim primitive plus an optional display-fallback
 * deadline, which is only used when the revenue callback is enabled in config.
 */
public final class ImpressionTrigger {

    private final @NotNull ImpressionTriggerConfig config;
    private final @NotNull DelayedRunner delayedRunner;

    // Exactly-once guard.
    private final @NotNull AtomicBoolean reported = new AtomicBoolean(false);

    // Pending display-fallback deadline.
    private @Nullable DelayedHandle deadline;

    public ImpressionTrigger(final @NotNull ImpressionTriggerConfig config, @NotNull DelayedRunner delayedRunner) {
        this.config = config;
        this.delayedRunner = delayedRunner;
    }

    public ImpressionTrigger(@NotNull ImpressionTriggerConfig config, DelayedRunner delayedRunner, int mask, DefaultConstructorMarker marker) {
        // When bit value 2 of mask is set, the passed runner is ignored and
        // MainThreadDelayedRunner is used.
        this(config, (mask & 2) != 0 ? MainThreadDelayedRunner.INSTANCE : delayedRunner);
    }

    /**
     * Arm the display-fallback deadline: `onTimeout` is scheduled after
     * `config.displayFallbackTimeoutMs` unless `claim` or `cancelDeadline` runs first. No-op when
     * the fallback is not applicable. Any previous deadline is replaced.
     */
    public void armDeadline(final @NotNull Function0<Unit> onTimeout) {
        // Cancelling first ensures at most one deadline is pending, even when the fallback is off.
        cancelDeadline();
        if (!getUsesDisplayFallback()) return;
        deadline = delayedRunner.schedule(config.getDisplayFallbackTimeoutMs(), onTimeout);
    }

    /** Cancel the pending display-fallback deadline if one is armed. */
    public void cancelDeadline() {
        // Clearing the field after cancelling makes repeated calls no-ops.
        final DelayedHandle handle = deadline;
        if (handle != null) {
            handle.cancel();
            deadline = null;
        }
    }

    /**
     * Exactly-once claim. Returns true for the caller that should run the impression pipeline,
     * false for every later arrival; also disarms the pending display-fallback deadline.
     */
    public boolean claim() {
        // compareAndSet lets only one caller, across threads, see true until reset; only that
        // caller cancels the deadline.
        if (!reported.compareAndSet(false, true)) return false;
        cancelDeadline();
        return true;
    }

    public boolean getUsesDisplayFallback() {
        return config.getUseRevenueCallback() && config.getDisplayFallbackEnabled();
    }

    public boolean getUsesRevenueCallback() {
        return config.getUseRevenueCallback();
    }

    /** Clear the guard and any pending deadline. */
    public void reset() {
        // Clears the flag, then drops any pending deadline, so the next show starts with no claim
        // and no timer.
        reported.set(false);
        cancelDeadline();
    }
}
