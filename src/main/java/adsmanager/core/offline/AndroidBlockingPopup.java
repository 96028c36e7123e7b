/*
 * Shows a non-cancellable alert dialog that blocks the app while an OfflineBypassConfig asks for
 * it, and keeps it on whichever activity is resumed. show records the wanted config and opens the
 * dialog on the activity from hostActivity; a lifecycle callback reopens it on each newly resumed
 * activity and dismisses it when its host activity is destroyed. wanted holds the requested popup,
 * while dialog, showing and host describe the one actually on screen, and dismiss clears those
 * three together. Outcomes go to onPopupEvent as string events, and shownReported makes "SHOWN"
 * and "HIDDEN" pair up once per show and hide cycle.
 */
package adsmanager.core.offline;

import adsmanager.core.api.LogLevel;
import adsmanager.core.configuration.OfflineBypassConfig;
import adsmanager.core.utils.WildLogger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import java.lang.ref.WeakReference;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AndroidBlockingPopup implements BlockingPopup {

    /**
     * Supplies the current activity or null; it is only consulted when show is called.
     */
    @NotNull
    private final Function0<? extends Activity> hostActivity;

    @NotNull
    private final Function2<? super String, ? super String, Unit> onPopupEvent;
    @Nullable
    private AlertDialog dialog;
    /**
     * Config of the dialog actually on screen; it can differ from wanted while no activity is
     * available.
     */
    @Nullable
    private OfflineBypassConfig showing;
    /**
     * Config requested by show, kept while no dialog can be displayed so that the next resumed
     * activity gets the popup.
     */
    @Nullable
    private OfflineBypassConfig wanted;
    /**
     * True from the first successful show until hide, so that moving the popup between activities
     * does not repeat "SHOWN".
     */
    private boolean shownReported;
    /**
     * Weak so that the popup does not keep a finished activity alive; compared by identity against
     * lifecycle callbacks.
     */
    @Nullable
    private WeakReference<Activity> host;

    public AndroidBlockingPopup(Application application, Function0<? extends Activity> hostActivity, Function2<? super String, ? super String, Unit> onPopupEvent, int mask, DefaultConstructorMarker marker) {
        // Bit 4 of mask swaps onPopupEvent for defaultOnPopupEvent; the marker argument is not
        // used.
        this(application, hostActivity, (mask & 4) != 0 ? AndroidBlockingPopup::defaultOnPopupEvent : onPopupEvent);
    }

    public AndroidBlockingPopup(Application application, Function0<? extends Activity> hostActivity, Function2<? super String, ? super String, Unit> onPopupEvent) {
        this.hostActivity = hostActivity;
        this.onPopupEvent = onPopupEvent;

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                WeakReference<Activity> weakReference;
                // Does nothing while wanted is null, so after hide or pause resuming an activity
                // shows no popup.
                OfflineBypassConfig offlineBypassConfig = AndroidBlockingPopup.this.wanted;
                if (offlineBypassConfig != null) {
                    // Already open with the same words on this activity: nothing to do.
                    if (AndroidBlockingPopup.this.isOpenWith(offlineBypassConfig)) {
                        weakReference = AndroidBlockingPopup.this.host;
                        if ((weakReference != null ? weakReference.get() : null) == activity) {
                            return;
                        }
                    }
                    // A popup on another activity or with other words is replaced; for example
                    // moving from activity A to B dismisses the dialog on A and builds a new one
                    // on B.
                    AndroidBlockingPopup.this.dismiss();
                    AndroidBlockingPopup.this.showOn(activity, offlineBypassConfig);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                WeakReference<Activity> weakReference;
                weakReference = AndroidBlockingPopup.this.host;
                // Only dismisses the dialog; wanted is kept, so the next resumed activity shows
                // the popup again.
                if ((weakReference != null ? weakReference.get() : null) == activity) {
                    AndroidBlockingPopup.this.dismiss();
                }
            }
        });
    }

    @Override
    public void show(@NotNull final OfflineBypassConfig config) {
        // Recorded before any check so that, even with no activity now, a later resume still shows
        // the popup.
        this.wanted = config;
        if (isOpenWith(config)) {
            return;
        }

        dismiss();
        Activity activity = (Activity) this.hostActivity.invoke();
        if (activity != null) {
            // When the provider returns null nothing is shown now and the resume callback takes
            // over.
            showOn(activity, config);
        }
    }

    @Override
    public void hide() {
        this.wanted = null;
        // A dismiss failure is reported as "HIDE_FAILED" by dismiss itself, and "HIDDEN" is still
        // sent if "SHOWN" had been.
        dismiss();
        if (this.shownReported) {
            this.onPopupEvent.invoke("HIDDEN", null);
        }
        this.shownReported = false;
    }

    @Override
    public void pause() {
        // Unlike hide, sends no "HIDDEN" and leaves shownReported set, so a later show does not
        // send "SHOWN" again.
        this.wanted = null;
        dismiss();
    }

    /**
     * Returns false only when no dialog was held; the fields are cleared before dismissing, so
     * state is reset even if the dismiss throws.
     */
    private final boolean dismiss() {
        AlertDialog alertDialog = this.dialog;
        if (alertDialog == null) {
            return false;
        }
        this.dialog = null;
        this.showing = null;
        this.host = null;
        try {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        } catch (Throwable e) {
            WildLogger.INSTANCE.log("[Show] offline_bypass blocking popup could not be dismissed", LogLevel.WARNING, e);
            this.onPopupEvent.invoke("HIDE_FAILED", e.getClass().getSimpleName());
        }
        return true;
    }

    private final boolean isOpenWith(OfflineBypassConfig offlineBypassConfig) {
        AlertDialog alertDialog = this.dialog;
        // Matches only when a dialog is both held and showing and its popup words equal the given
        // config's.
        if (alertDialog != null && alertDialog.isShowing()) {
            OfflineBypassConfig offlineBypassConfig2 = this.showing;
            if (offlineBypassConfig2 != null && AndroidBlockingPopupKt.hasSamePopupWords(offlineBypassConfig2, offlineBypassConfig)) {
                return true;
            }
        }
        return false;
    }

    private final void showOn(Activity activity, final OfflineBypassConfig offlineBypassConfig) {
        // A finishing or destroyed activity cannot host a new window, so no dialog or event is
        // produced for it.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        try {
            AlertDialog create = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).setTitle(offlineBypassConfig.getPopupTitle())
                    .setMessage(offlineBypassConfig.getPopupMessage())
                    .setCancelable(false)
                    .setPositiveButton(offlineBypassConfig.getPopupButton(), (DialogInterface.OnClickListener) null)
                    .create();
            create.setCanceledOnTouchOutside(false);
            // Must run before show because it installs the dialog's OnShowListener.
            keepImmersive(activity, create);
            create.show();
            // -1 is BUTTON_POSITIVE; the button exists only after show, and the null listener
            // given to the builder is replaced here.
            View button = create.getButton(-1);
            if (button != null) {
                // Opens the connectivity settings without closing the popup.
                button.setOnClickListener(view -> onSettingsButtonClick(this, activity, view));
            }
            // State is recorded only after a successful show, so a failure leaves dialog, showing
            // and host null.
            this.dialog = create;
            this.showing = offlineBypassConfig;
            this.host = new WeakReference<>(activity);
            WildLogger.INSTANCE.log("[Show] offline_bypass blocking popup shown", LogLevel.INFO);
            // Reopening on another activity within the same cycle sends no second "SHOWN".
            if (this.shownReported) {
                return;
            }
            this.shownReported = true;
            this.onPopupEvent.invoke("SHOWN", null);
        } catch (Throwable e) {
            WildLogger.INSTANCE.log("[Show] offline_bypass blocking popup could not be shown", LogLevel.WARNING, e);
            // The exception's simple class name is passed as the event detail.
            this.onPopupEvent.invoke("SHOW_FAILED", e.getClass().getSimpleName());
        }
    }

    /**
     * Static entry point that forwards a settings-button click to openSettings on the given popup.
     */
    public static void onSettingsButtonClick(AndroidBlockingPopup popup, Activity activity, View view) {
        openSettingsOnClick(popup, activity, view);
    }

    private static final void openSettingsOnClick(AndroidBlockingPopup popup, Activity activity, View view) {
        popup.openSettings(activity);
    }

    private final void openSettings(Activity activity) {
        // Candidates in order: the internet connectivity panel on API 29 and above, then wireless
        // settings, then the general settings screen.
        List<String> list = CollectionsKt.listOfNotNull(new String[]{Build.VERSION.SDK_INT >= 29 ? "android.settings.panel.action.INTERNET_CONNECTIVITY" : null, "android.settings.WIRELESS_SETTINGS", "android.settings.SETTINGS"});
        // Holds the most recent failure so the final event can carry its class name.
        Throwable th = null;
        // Try each settings screen in turn until one opens.
        for (Object obj : list) {
            try {
                activity.startActivity(new Intent((String) obj));
                this.onPopupEvent.invoke("SETTINGS_OPENED", null);
                return;
            } catch (Throwable th2) {
                th = th2;
            }
        }
        // Reached only when every candidate screen failed to start.
        WildLogger.INSTANCE.log("[Show] offline_bypass could not open any settings screen", LogLevel.WARNING);
        Function2<? super String, ? super String, Unit> eventHandler2 = this.onPopupEvent;
        String str = "SETTINGS_FAILED";
        String simpleName = null;
        if (th != null) {
            simpleName = th.getClass().getSimpleName();
        }
        eventHandler2.invoke(str, simpleName);
    }

    /**
     * Copies the host activity's system UI visibility onto the dialog and, on API 30 and above,
     * hides the system bars again if they were hidden in the host; any null window or decor view
     * skips all of this.
     */
    private final void keepImmersive(Activity activity, AlertDialog alertDialog) {
        final Window window = alertDialog.getWindow();
        if (window != null) {
            Window window2 = activity.getWindow();
            if (window2 != null) {
                View decorView = window2.getDecorView();
                if (decorView != null) {
                    // Read before the dialog exists so that the dialog gets the host's flags, not
                    // its own.
                    final int systemUiVisibility = decorView.getSystemUiVisibility();
                    WindowInsets windowInsets;
                    // True only on API 30 and above when the host's root insets exist and report
                    // the system bars as not visible.
                    final boolean hideBars = Build.VERSION.SDK_INT >= 30 && (windowInsets = decorView.getRootWindowInsets()) != null && !windowInsets.isVisible(WindowInsets.Type.systemBars());

                    // Keep the dialog unfocusable until shown so the system bars stay hidden.
                    window.addFlags(8);
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public final void onShow(DialogInterface it) {
                            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
                            if (hideBars && Build.VERSION.SDK_INT >= 30) {
                                WindowInsetsController insetsController = window.getInsetsController();
                                if (insetsController != null) {
                                    insetsController.hide(WindowInsets.Type.systemBars());
                                }
                            }
                            // Making the window focusable again after the flags are applied lets
                            // the button receive input.
                            window.clearFlags(8);
                        }
                    });
                }
            }
        }
    }

    private static final Unit ignorePopupEvent(String event, String detail) {
        return Unit.INSTANCE;
    }

    /**
     * Default event handler that ignores every event and detail.
     */
    public static Unit defaultOnPopupEvent(String event, String detail) {
        return ignorePopupEvent(event, detail);
    }
}
