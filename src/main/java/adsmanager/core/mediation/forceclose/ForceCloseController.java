package adsmanager.core.mediation.forceclose;

import adsmanager.core.api.LogLevel;
import adsmanager.core.utils.WildLogger;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;

/**
 * Shows a close (X) button over the current activity after a configured delay and snapshots
 * whether it was shown and clicked. The overlay, lifecycle owner and clock are injected.
 *
 * <p>The delay timer advances only while the app is in the foreground (it pauses on {@code onStop}
 * and resumes on {@code onStart}): on return the remaining time is recomputed and the button
 * appears only then.
 */
public final class ForceCloseController {

    /**
     * These are the bounds for applyConfig.
     */
    public static final int MIN_DELAY_SECONDS = 0;
    public static final int MAX_DELAY_SECONDS = 120;
    @NotNull
    public static final Companion Companion = new Companion(null);

    private final Function0<Long> now;
    private final Function1<Activity, ForceCloseOverlay> overlayFactory;
    private final LifecycleOwner processLifecycleOwner;

    private boolean enabled;
    private int delaySeconds;

    /**
     * These flags describe the current arming. cancel() clears armed but keeps wasShown and
     * isClicked, so summary() still reports them.
     */
    private boolean armed;
    private boolean wasShown;
    private boolean isClicked;

    @Nullable
    private Function0<? extends Activity> activityResolver;
    @Nullable
    private Function0<Unit> onForceClose;
    @Nullable
    private ForceCloseOverlay overlay;

    private final Handler handler;
    /** Pending show task scheduled while the timer runs; null when paused or not armed. */
    @Nullable
    private Runnable showRunnable;
    /** Milliseconds still to wait before the button shows, decremented across pauses. */
    private long remainingMs;
    /** Uptime when the current uninterrupted countdown segment began. */
    private long segmentStartUptime;
    /** Foreground/background observer registered while armed. */
    @Nullable
    private DefaultLifecycleObserver lifecycleObserver;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    public ForceCloseController() {
        this(null, null, null, 7, null);
    }

    /**
     * Each set bit in i selects a default: 1 the uptime clock, 2 the default overlay factory, 4
     * the process lifecycle owner; 7 uses all three.
     */
    public ForceCloseController(Function0<Long> now, Function1<Activity, ForceCloseOverlay> overlayFactory, LifecycleOwner processLifecycleOwner, int i, DefaultConstructorMarker marker) {
        this(
                (i & 1) != 0 ? ForceCloseController::uptimeNow : now,
                (i & 2) != 0 ? ForceCloseController::newDefaultOverlay : overlayFactory,
                (i & 4) != 0 ? ProcessLifecycleOwner.get() : processLifecycleOwner);
    }

    public ForceCloseController(@NotNull Function0<Long> now, @NotNull Function1<Activity, ForceCloseOverlay> overlayFactory, @NotNull LifecycleOwner processLifecycleOwner) {
        now.getClass();
        overlayFactory.getClass();
        processLifecycleOwner.getClass();
        this.now = now;
        this.overlayFactory = overlayFactory;
        this.processLifecycleOwner = processLifecycleOwner;
        // Timer tasks are posted to the main looper, so show() and the overlay run on the main
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.delaySeconds = 35;
    }

    /** Default clock: milliseconds since boot. */
    private static final long defaultNow() {
        return SystemClock.uptimeMillis();
    }

    /** Default overlay factory: a WindowManager-backed overlay for the given activity. */
    private static final ForceCloseOverlay defaultOverlay(Activity activity) {
        activity.getClass();
        return new WindowManagerForceCloseOverlay(activity, null, 2, null);
    }

    public static void fireScheduledShow(ForceCloseController controller) {
        controller.clearAndShow();
    }

    public static long uptimeNow() {
        return defaultNow();
    }

    public static ForceCloseOverlay newDefaultOverlay(Activity activity) {
        return defaultOverlay(activity);
    }

    public static Unit handleOverlayClose(ForceCloseController controller) {
        return closeFromOverlay(controller);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Store and clamp the validated config values.
     */
    public final void applyConfig(boolean enabled, int delaySeconds) {
        this.enabled = enabled;
        // Out-of-range delays are clamped, not rejected: 300 becomes 120 and -5 becomes 0, each
        // with a warning.
        int clamp = RangesKt.coerceIn(delaySeconds, MIN_DELAY_SECONDS, MAX_DELAY_SECONDS);
        if (clamp != delaySeconds) {
            WildLogger.INSTANCE.log("[Config] forceCloseDelaySeconds out of range; clamped requested=" + delaySeconds + " min=0 max=120 applied=" + clamp, LogLevel.WARNING);
        }
        this.delaySeconds = clamp;
    }

    /**
     * The arming decision. Only gated on the feature being enabled.
     */
    public final void arm(@NotNull Function0<? extends Activity> activityResolver, @NotNull Function0<Unit> onForceClose) {
        activityResolver.getClass();
        onForceClose.getClass();
        // When disabled, arm leaves any earlier arming untouched and schedules nothing.
        if (!this.enabled) {
            return;
        }
        // Reset first so a re-arm never leaves a second timer, observer or overlay behind.
        cancel();
        this.armed = true;
        this.wasShown = false;
        this.isClicked = false;
        this.activityResolver = activityResolver;
        this.onForceClose = onForceClose;
        this.remainingMs = this.delaySeconds * 1000L;
        // scheduleTimer cancels any pending task first, so a start event near this call still
        // leaves a single task posted.
        registerLifecycle();
        scheduleTimer();
    }

    /**
     * Disarm: cancel the timer, unregister the lifecycle hook, detach the overlay, clear refs.
     */
    public final void cancel() {
        cancelTimer();
        unregisterLifecycle();
        detachOverlay();
        this.armed = false;
        this.activityResolver = null;
        this.onForceClose = null;
        this.remainingMs = 0L;
        this.segmentStartUptime = 0L;
    }

    @NotNull
    public final ForceCloseSummary summary() {
        return new ForceCloseSummary(this.wasShown, this.isClicked, this.delaySeconds);
    }

    /**
     * Schedule the show timer for the remaining delay, anchored to the injected clock.
     */
    private void scheduleTimer() {
        cancelTimer();
        // Each segment records its start so pauseTimer subtracts only the time spent in the
        // foreground.
        this.segmentStartUptime = this.now.invoke();
        Runnable show = () -> fireScheduledShow(this);
        this.showRunnable = show;
        Handler handler = this.handler;
        handler.postDelayed(show, this.remainingMs);
    }

    /**
     * Pause the countdown when the app backgrounds: cancel the pending show and subtract the time
     * elapsed in the just-finished segment, so the button never appears while backgrounded.
     */
    private void pauseTimer() {
        if (!this.armed || this.wasShown) {
            return;
        }
        Runnable pending = this.showRunnable;
        // With no pending task (already fired or never scheduled), remainingMs is left as it was.
        if (pending != null) {
            this.handler.removeCallbacks(pending);
            this.showRunnable = null;
            // Suppose 35000 ms remain and the pause comes 10000 ms into the segment: 25000 ms are
            // left. A late pause is floored at 0, so the next resume shows without delay.
            long remaining = this.remainingMs - (this.now.invoke() - this.segmentStartUptime);
            this.remainingMs = remaining < 0 ? 0L : remaining;
        }
    }

    /**
     * Resume the countdown when the app foregrounds, waiting only the remaining delay.
     */
    private void resumeTimer() {
        // Once the button is shown or the controller is cancelled, foregrounding schedules
        // nothing.
        if (this.armed && !this.wasShown) {
            scheduleTimer();
        }
    }

    /**
     * Timer fire: drop the consumed token then show.
     */
    private void clearAndShow() {
        // Null marks that no task is pending, so a later pause does not recompute remainingMs from
        // a finished segment.
        this.showRunnable = null;
        show();
    }

    private void cancelTimer() {
        Runnable pending = this.showRunnable;
        if (pending != null) {
            this.handler.removeCallbacks(pending);
        }
        this.showRunnable = null;
    }

    /**
     * Create and attach the overlay once for the resolved activity, marking the button as shown.
     */
    private void show() {
        if (!this.armed || this.wasShown) {
            return;
        }
        // If no resolver or activity is available, nothing is marked shown; the next onStart
        // reschedules with the last stored remainingMs.
        Function0<? extends Activity> resolver = this.activityResolver;
        if (resolver == null) {
            return;
        }
        Activity activity = resolver.invoke();
        if (activity == null) {
            return;
        }
        ForceCloseOverlay fresh = this.overlayFactory.invoke(activity);
        this.overlay = fresh;
        // Set before attach, so wasShown stays true even if attach ends up showing nothing.
        this.wasShown = true;
        fresh.attach(() -> handleOverlayClose(this));
    }

    private static final Unit closeFromOverlay(ForceCloseController controller) {
        controller.onClick();
        return Unit.INSTANCE;
    }

    /**
     * On close: set isClicked once, detach, and invoke onForceClose once.
     */
    private void onClick() {
        // onForceClose runs at most once per arming; arm() resets isClicked.
        if (this.isClicked) {
            return;
        }
        this.isClicked = true;
        // Detach before the callback so the button is gone whatever the callback does.
        detachOverlay();
        Function0<Unit> cb = this.onForceClose;
        if (cb != null) {
            cb.invoke();
        }
    }

    private void detachOverlay() {
        ForceCloseOverlay current = this.overlay;
        if (current != null) {
            current.detach();
        }
        this.overlay = null;
    }

    private void registerLifecycle() {
        // Guards against adding this controller twice to the process lifecycle.
        if (this.lifecycleObserver != null) {
            return;
        }
        DefaultLifecycleObserver observer = new DefaultLifecycleObserver() {
            @Override
            public void onCreate(LifecycleOwner owner) {
                owner.getClass();
            }

            @Override
            public void onDestroy(LifecycleOwner owner) {
                owner.getClass();
            }

            @Override
            public void onPause(LifecycleOwner owner) {
                owner.getClass();
            }

            @Override
            public void onResume(LifecycleOwner owner) {
                owner.getClass();
            }

            /** Foreground: resume the countdown for the remaining delay. */
            @Override
            public void onStart(LifecycleOwner owner) {
                owner.getClass();
                ForceCloseController.this.resumeTimer();
            }

            /** Background: pause the countdown. */
            @Override
            public void onStop(LifecycleOwner owner) {
                owner.getClass();
                ForceCloseController.this.pauseTimer();
            }
        };
        this.lifecycleObserver = observer;
        this.processLifecycleOwner.getLifecycle().addObserver(observer);
    }

    private void unregisterLifecycle() {
        DefaultLifecycleObserver observer = this.lifecycleObserver;
        if (observer != null) {
            this.processLifecycleOwner.getLifecycle().removeObserver(observer);
        }
        this.lifecycleObserver = null;
    }

}
