/*
 * Coordinates one underlay activity session. open stores the ready and close callbacks and
 * launches the activity. The activity finds the most recently constructed controller through the
 * static activeController, in Companion.onActivityCreated. That method either closes the activity
 * immediately, if close() already ran, or binds the callbacks and fires onReady. Two main-thread
 * fallback timers can force the activity's countdown to start after 50 s or 30 s unless cancelled.
 * Pressing the close button cancels both fallbacks and invokes onClose.
 */
package adsmanager.core.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AdUnderlayController
implements IAdUnderlayController {

    /**
     * Delay after scheduleFirstAdEndFallback before the countdown is forced.
     */
    private static final long FIRST_AD_END_FALLBACK_MS = 50000L;
    /**
     * Delay after scheduleSecondAdStartFallback before the countdown is forced.
     */
    private static final long SECOND_AD_START_FALLBACK_MS = 30000L;
    /**
     * Holds the last constructed instance. It is static so the activity, which has no reference to
     * its controller, can reach it.
     */
    @Nullable
    private static AdUnderlayController activeController;
    @NotNull
    public static final Companion Companion = new Companion();
    @Nullable
    private AdUnderlayActivity activity;
    @NotNull
    private final Handler fallbackHandler;
    /**
     * Set by close and cleared by open. It covers a close that arrives before the launched
     * activity has been created.
     */
    private boolean isClosed;
    @Nullable
    private Function0<Unit> onClose;
    @Nullable
    private Function0<Unit> onReady;
    @Nullable
    private Runnable firstAdEndFallback;
    @Nullable
    private Runnable secondAdStartFallback;

    public AdUnderlayController() {
        // The main looper runs the fallbacks on the UI thread, where the activity's views and
        // timer live.
        Handler handler = new Handler(Looper.getMainLooper());
        this.fallbackHandler = handler;
        activeController = this;
    }

    /**
     * Registers the callbacks before firing onReady, so code in onReady already sees a bound
     * activity and can call startCountdown.
     */
    private final void bindActivity(AdUnderlayActivity activityParam) {
        this.activity = activityParam;

        activityParam.setOnCloseButtonClicked(new Function0<Unit>() {
            @Override
            public final Unit invoke() {
                return AdUnderlayController.handleCloseInternal(AdUnderlayController.this);
            }
        });

        activityParam.setOnActivityDestroyed(new Function0<Unit>() {
            @Override
            public final Unit invoke() {
                return AdUnderlayController.resetActivity(AdUnderlayController.this);
            }
        });
        Function0<Unit> readyCallback = this.onReady;
        if (readyCallback != null) {
            readyCallback.invoke();
        }
    }

    /**
     * Fallbacks are cancelled first so a pending timer cannot start the countdown after the user
     * has closed the activity.
     */
    private static final Unit handleCloseInternal(AdUnderlayController adUnderlayController) {
        adUnderlayController.cancelFallbacks();
        Function0<Unit> closeCallback = adUnderlayController.onClose;
        if (closeCallback != null) {
            closeCallback.invoke();
        }
        return Unit.INSTANCE;
    }

    private static final Unit resetActivity(AdUnderlayController adUnderlayController) {
        adUnderlayController.activity = null;
        return Unit.INSTANCE;
    }

    private static final void startFirstAdEndCountdown(AdUnderlayController adUnderlayController) {
        adUnderlayController.startCountdown();
    }

    private static final void startSecondAdStartCountdown(AdUnderlayController adUnderlayController) {
        adUnderlayController.startCountdown();
    }

    @Override
    public void cancelFallbacks() {
        Runnable fallback = this.firstAdEndFallback;
        if (fallback != null) {
            this.fallbackHandler.removeCallbacks(fallback);
        }
        if ((fallback = this.secondAdStartFallback) != null) {
            this.fallbackHandler.removeCallbacks(fallback);
        }
        this.firstAdEndFallback = null;
        this.secondAdStartFallback = null;
    }

    /**
     * Only this path and the isClosed check end the activity without invoking onClose. Clearing
     * onReady ensures no ready callback fires for this session.
     */
    @Override
    public void close() {
        this.isClosed = true;
        AdUnderlayActivity adUnderlayActivity = this.activity;
        if (adUnderlayActivity != null) {
            adUnderlayActivity.closeActivity();
        }
        this.onReady = null;
    }

    @Override
    public void open(@NotNull Context context, int timeToSkip, @NotNull Function0<Unit> onReady, @Nullable Function0<Unit> onClose) {
        this.isClosed = false;
        this.onReady = onReady;
        this.onClose = onClose;
        context.startActivity(AdUnderlayActivity.Companion.createIntent(context, timeToSkip));
    }

    /**
     * Rescheduling removes any pending runnable, so repeated calls move the deadline to 50 s after
     * the latest call.
     */
    @Override
    public void scheduleFirstAdEndFallback() {
        Runnable fallback = this.firstAdEndFallback;
        if (fallback != null) {
            this.fallbackHandler.removeCallbacks(fallback);
        }
        this.firstAdEndFallback = () -> startFirstAdEndCountdown(this);
        Handler handler = this.fallbackHandler;
        Runnable runnable = this.firstAdEndFallback;
        handler.postDelayed(runnable, FIRST_AD_END_FALLBACK_MS);
    }

    /**
     * Works like the first fallback but with a 30 s delay and its own runnable slot, so the two
     * timers are independent.
     */
    @Override
    public void scheduleSecondAdStartFallback() {
        Runnable fallback = this.secondAdStartFallback;
        if (fallback != null) {
            this.fallbackHandler.removeCallbacks(fallback);
        }
        this.secondAdStartFallback = () -> startSecondAdStartCountdown(this);
        Handler handler = this.fallbackHandler;
        Runnable runnable = this.secondAdStartFallback;
        handler.postDelayed(runnable, SECOND_AD_START_FALLBACK_MS);
    }

    /**
     * Does nothing when no activity is bound, for example before onActivityCreated or after the
     * activity was destroyed.
     */
    @Override
    public void startCountdown() {
        AdUnderlayActivity adUnderlayActivity = this.activity;
        if (adUnderlayActivity != null) {
            adUnderlayActivity.startCountdown();
        }
    }

    public static final class Companion {

        @Nullable
        public final AdUnderlayActivity getActiveActivity() {
            AdUnderlayController adUnderlayController = AdUnderlayController.activeController;
            return adUnderlayController != null ? adUnderlayController.activity:null;
        }

        /**
         * With no controller constructed, the new activity stays unbound and shows no countdown
         * until something else acts.
         */
        public final void onActivityCreated(@NotNull AdUnderlayActivity adUnderlayActivity) {
            AdUnderlayController adUnderlayController = AdUnderlayController.activeController;
            if (adUnderlayController == null) {
                return;
            }
            if (adUnderlayController.isClosed) {
                adUnderlayActivity.closeActivity();
                return;
            }
            adUnderlayController.bindActivity(adUnderlayActivity);
        }

        private Companion() {
        }
    }
}
