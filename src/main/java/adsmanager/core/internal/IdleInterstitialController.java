/*
 * Drives an idle-triggered interstitial from a single timer: every state change cancels the
 * pending DelayedRunner task, and scheduleCheck computes the next delay from countStartMs, the
 * refusal hold or the wait-for-ad period. check then tests touching, refusal hold, elapsed idle
 * time, isBlocked and isAdReady in that order, and only when all pass calls fire with the
 * placement id. Nothing is scheduled until a placement is configured and setInForeground(true) has
 * been called.
 */
package adsmanager.core.internal;

import adsmanager.core.api.LogLevel;
import adsmanager.core.configuration.IdlePlacement;
import adsmanager.core.utils.WildLogger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Hybrid idle-interstitial scheduler, content-agnostic (only an [IdlePlacement] in).
 *
 * **Idle** = no user input for [IdlePlacement.idleSeconds]. Touching ([setTouching])
 * keeps restarting the count when the placement pauses while touching; a touch held
 * longer than [TOUCH_HOLD_MAX_MS] is released with a warning.
 *
 * At idle end:
 * - blocked -> the count restarts;
 * - ad NOT ready -> waits for it, re-checking every idle period, and [onAdReady]
 *   checks again at once;
 * - ad ready -> fire; a refusal ([onRefused]) holds further attempts for
 *   [REFUSAL_HOLD_MS] unless the attempt was superseded meanwhile;
 * - [onUserInput] supersedes the in-flight attempt and restarts the count from then;
 * - [onAdClosed] only starts the next count.
 *
 * Checks are scheduled through [DelayedRunner].
 */
public final class IdleInterstitialController {

    private final Clock clock;

    private final DelayedRunner runner;

    @NotNull
    private final Function0 isBlocked;

    @NotNull
    private final Function1 isAdReady;

    @NotNull
    private final Function1 fire;

    /**
     * Null disables the controller; any pending check is cancelled and not replaced.
     */
    @Nullable
    private IdlePlacement placement;
    private long countStartMs;
    private boolean heldByRefusal;
    private long heldUntilMs;
    private boolean touching;
    private long touchStartMs;
    /**
     * True when the last fired attempt no longer counts, so a late onRefused must be ignored; only
     * firing sets it false.
     */
    private boolean attemptSuperseded;
    private boolean inForeground;
    /**
     * The single pending check; scheduleCheck and onAdReady replace it rather than stack a second
     * one.
     */
    @Nullable
    private DelayedHandle scheduled;
    private boolean waitingForAd;
    /**
     * Five minutes in milliseconds.
     */
    @Deprecated
    public static final long REFUSAL_HOLD_MS = 5L * 60L * 1000L;
    /**
     * Ten minutes in milliseconds.
     */
    @Deprecated
    public static final long TOUCH_HOLD_MAX_MS = 600000L;
    @NotNull
    private static final Object Companion = new Object();

    public IdleInterstitialController(@NotNull Clock clock, @NotNull DelayedRunner runner, @NotNull Function0<Boolean> isBlocked, @NotNull Function1<? super String, Boolean> isAdReady, @NotNull Function1<? super String, Unit> fire) {
        this.clock = clock;
        this.runner = runner;
        this.isBlocked = isBlocked;
        this.isAdReady = isAdReady;
        this.fire = fire;
    }
    public final boolean isEnabled() {
        return placement != null;
    }
    public final void configure(@Nullable IdlePlacement newPlacement) {
        // An equal placement is a no-op, so re-sending the same config does not restart the count.
        if (Intrinsics.areEqual(newPlacement, placement)) {
            return;
        }
        placement = newPlacement;
        // A touch in progress is kept only if the new placement still pauses while touching.
        if (newPlacement == null || !newPlacement.getPausesWhileTouching()) {
            touching = false;
        }
        heldByRefusal = false;
        // Marks any in-flight attempt as stale, so its refusal cannot hold the new setup.
        attemptSuperseded = true;
        restartCount();
    }
    public final void setInForeground(boolean value) {
        if (value == inForeground) {
            return;
        }
        inForeground = value;
        // Either direction resets touch, hold and count; going to the background leaves nothing
        // scheduled because scheduleCheck stops after cancelling.
        touching = false;
        heldByRefusal = false;
        attemptSuperseded = true;
        restartCount();
    }
    public final void setTouching(boolean value) {
        IdlePlacement config = placement;
        if (config == null || !config.getPausesWhileTouching()) {
            return;
        }
        // A repeated true only restarts the touch-hold timer, without counting as input.
        if (value && touching) {
            touchStartMs = clock.nowMs();
            return;
        }
        if (value == touching) {
            return;
        }
        touching = value;
        if (value) {
            touchStartMs = clock.nowMs();
        }
        onUserInput();
    }

    /** Any user input: restarts the count now and supersedes the in-flight attempt. */
    public final void onUserInput() {
        countStartMs = clock.nowMs();
        attemptSuperseded = true;
        // Only the waiting and held states need an explicit reschedule; an ordinary pending check
        // sees the moved countStartMs and schedules itself again.
        if (waitingForAd || heldByRefusal) {
            waitingForAd = false;
            heldByRefusal = false;
            scheduleCheck();
        }
    }

    /** The fullscreen ad closed: start the next count. */
    public final void onAdClosed() {
        heldByRefusal = false;
        restartCount();
    }

    /** Restarts the idle count now. */
    public final void rearm() {
        restartCount();
    }

    /** An ad became ready: if waiting for it, check again at once. */
    public final void onAdReady() {
        // Ignored unless currently waiting for the ad in the foreground; replaces the pending
        // re-check so the show is not delayed by a full idle period.
        if (waitingForAd && placement != null && inForeground) {
            cancelScheduled();
            scheduled = runner.schedule(0L, () -> invokeCheckOnAdReady(this));
        }
    }

    /** The ad was refused at idle-end: hold for [REFUSAL_HOLD_MS] from now. */
    public final void onRefused() {
        // Example: fire at time T and a refusal at T+2000 gives heldUntilMs = T+302000; after any
        // input the refusal is ignored.
        if (attemptSuperseded) {
            return;
        }
        heldByRefusal = true;
        heldUntilMs = clock.nowMs() + REFUSAL_HOLD_MS;
        scheduleCheck();
    }

    private static final Unit checkOnAdReady(IdleInterstitialController controller) {
        controller.check();
        return Unit.INSTANCE;
    }

    private static final Unit checkOnSchedule(IdleInterstitialController controller) {
        controller.check();
        return Unit.INSTANCE;
    }

    private final void restartCount() {
        waitingForAd = false;
        countStartMs = clock.nowMs();
        scheduleCheck();
    }

    private final void scheduleCheck() {
        cancelScheduled();
        IdlePlacement config = placement;
        if (config == null || !inForeground) {
            return;
        }
        long delayMs;
        if (heldByRefusal) {
            delayMs = heldUntilMs - clock.nowMs();
            // Clamped so an expired hold runs the check at once.
            if (delayMs < 0) {
                delayMs = 0;
            }
        } else if (waitingForAd) {
            // While waiting for the ad, it re-checks a full idle period from now, not from
            // countStartMs.
            delayMs = config.getIdleSeconds() * 1000L;
        } else {
            // Example: idleSeconds 30, count started at 10 000, now 25 000: delay 15 000 ms.
            delayMs = countStartMs + config.getIdleSeconds() * 1000L - clock.nowMs();
            if (delayMs < 0) {
                delayMs = 0;
            }
        }

        scheduled = runner.schedule(delayMs, () -> invokeCheckOnSchedule(this));
    }

    private final void check() {
        scheduled = null;
        IdlePlacement config = placement;
        if (config == null || !inForeground) {
            return;
        }
        if (touching) {
            long waitedMs = clock.nowMs() - touchStartMs;
            // A touch shorter than TOUCH_HOLD_MAX_MS keeps pushing the count forward.
            if (waitedMs < TOUCH_HOLD_MAX_MS) {
                countStartMs = clock.nowMs();
                scheduleCheck();
                return;
            }
            touching = false;
            countStartMs = clock.nowMs();
            WildLogger.INSTANCE.log("[Show] idle released from a touch that never ended held_ms=" + waitedMs, LogLevel.WARNING);
            scheduleCheck();
            return;
        }
        if (heldByRefusal) {
            if (clock.nowMs() < heldUntilMs) {
                scheduleCheck();
                return;
            }
            heldByRefusal = false;
        }
        // Waiting for an ad skips the elapsed test: once idle has been reached, it stays reached
        // until input.
        if (!waitingForAd && clock.nowMs() - countStartMs < config.getIdleSeconds() * 1000L) {
            scheduleCheck();
            return;
        }
        if ((Boolean) isBlocked.invoke()) {
            // When blocked, the full count restarts instead of waiting.
            restartCount();
            return;
        }
        if (!(Boolean) isAdReady.invoke(config.getPlacementId())) {
            waitingForAd = true;
            scheduleCheck();
            return;
        }
        // Restarts the count before fire so the next idle period starts at the show, then marks
        // the attempt live so onRefused can hold.
        restartCount();
        attemptSuperseded = false;
        fire.invoke(config.getPlacementId());
    }

    public static Unit invokeCheckOnAdReady(IdleInterstitialController receiver) {
        return IdleInterstitialController.checkOnAdReady(receiver);
    }

    public static Unit invokeCheckOnSchedule(IdleInterstitialController receiver) {
        return IdleInterstitialController.checkOnSchedule(receiver);
    }

    private final void cancelScheduled() {
        DelayedHandle it = scheduled;
        if (it != null) {
            it.cancel();
        }
        scheduled = null;
    }
}
