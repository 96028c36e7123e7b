/*
 * Follows activity lifecycle callbacks to remember the resumed activity and the most recently
 * started activity, holding both only through weak references. getCurrentActivity returns the
 * resumed one, and getForegroundActivity falls back to the started one. Both return null for an
 * activity that has been collected, is finishing or is destroyed. The two injected callbacks are
 * invoked on every resume and on every pause that is not a configuration change. Both references
 * are volatile because the callbacks write them on the main thread while the getters may be called
 * from any thread.
 */
package adsmanager.core.mediation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class CurrentActivityTracker {

    @NotNull
    private final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;

    @NotNull
    private final Function1<? super Activity, Unit> onActivityResumed;

    @NotNull
    private final Function0<Unit> onEnteredBackground;

    @Nullable
    private volatile WeakReference<Activity> currentResumedActivity;

    @Nullable
    private volatile WeakReference<Activity> lastStartedActivity;

    public static Unit emptyEnteredBackgroundAction() {
        return _init_$lambda$0();
    }

    public static Unit emptyActivityResumedAction(Activity activity) {
        return _init_$lambda$1(activity);
    }

    // The no-op defaults for the two callbacks.
    public CurrentActivityTracker(@NotNull Application application) {
        this(application, () -> emptyEnteredBackgroundAction(), activity -> emptyActivityResumedAction(activity));
    }

    public CurrentActivityTracker(@NotNull Application application, @NotNull Function0<Unit> onEnteredBackground, @NotNull Function1<? super Activity, Unit> onActivityResumed) {
        this.onEnteredBackground = onEnteredBackground;
        this.onActivityResumed = onActivityResumed;

        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityCreated(@NotNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityStarted(@NotNull Activity activity) {
                lastStartedActivity = new WeakReference<Activity>(activity);
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityResumed(@NotNull Activity activity) {
                currentResumedActivity = new WeakReference<Activity>(activity);
                // The reference is stored before the callback runs, so the callback can already
                // get this activity from getCurrentActivity.
                onActivityResumed.invoke(activity);
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityPaused(@NotNull Activity activity) {
                WeakReference<Activity> weakReference = currentResumedActivity;
                // A collected referent yields null, which never equals the live activity passed
                // in, so nothing is cleared in that case.
                Activity resumed = weakReference != null ? weakReference.get() : null;
                if (resumed == activity) {
                    currentResumedActivity = null;
                }

                // This fires on any pause not caused by rotation or another configuration change,
                // including a switch from one activity to the next.
                if (!activity.isChangingConfigurations()) {
                    onEnteredBackground.invoke();
                }
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityStopped(@NotNull Activity activity) {
                WeakReference<Activity> weakReference = lastStartedActivity;
                Activity lastStarted = weakReference != null ? weakReference.get() : null;
                if (lastStarted == activity) {
                    lastStartedActivity = null;
                }
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivitySaveInstanceState(@NotNull Activity activity, @NotNull Bundle outState) {
            }

            @Override // android.app.Application.ActivityLifecycleCallbacks
            public void onActivityDestroyed(@NotNull Activity activity) {
                // Destroy clears both references too, which covers an activity whose pause or stop
                // did not clear them.
                WeakReference<Activity> weakReference = currentResumedActivity;
                Activity resumed = weakReference != null ? weakReference.get() : null;
                if (resumed == activity) {
                    currentResumedActivity = null;
                }

                WeakReference<Activity> weakReference2 = lastStartedActivity;
                Activity lastStarted = weakReference2 != null ? weakReference2.get() : null;
                if (lastStarted == activity) {
                    lastStartedActivity = null;
                }
            }
        };
        this.activityLifecycleCallbacks = callbacks;

        // Lifecycle callbacks must be registered on the main thread.
        if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            application.registerActivityLifecycleCallbacks(callbacks);

        } else {
            // Off the main thread, a runnable is posted to the main looper, so the work it carries
            // happens later rather than inside this constructor.
            new Handler(Looper.getMainLooper()).post(() -> registerLifecycleCallbacks(application, this));
        }
    }

    private static final Unit _init_$lambda$0() {
        return Unit.INSTANCE;
    }

    private static final Unit _init_$lambda$1(Activity activity) {
        return Unit.INSTANCE;
    }

    public static void registerLifecycleCallbacks(Application application, CurrentActivityTracker currentActivityTracker) {
        _init_$lambda$2(application, currentActivityTracker);
    }

    private static final void _init_$lambda$2(Application application, CurrentActivityTracker tracker) {
        application.registerActivityLifecycleCallbacks(tracker.activityLifecycleCallbacks);
    }

    private final boolean isUsable(Activity activity) {
        // An activity that is finishing or destroyed counts as unusable even while the weak
        // reference still holds it.
        return (activity.isFinishing() || activity.isDestroyed()) ? false : true;
    }

    @Nullable
    public final Activity getCurrentActivity() {
        WeakReference<Activity> weakReference = this.currentResumedActivity;
        if (weakReference == null) {
            return null;
        }

        Activity activity = weakReference.get();
        if (activity == null || !isUsable(activity)) {
            return null;
        }
        return activity;
    }

    @Nullable
    public final Activity getForegroundActivity() {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            return currentActivity;
        }
        // Fallback when no usable resumed activity exists, for example between a start and a
        // resume.
        WeakReference<Activity> weakReference = this.lastStartedActivity;
        if (weakReference == null) {
            return null;
        }
        Activity activity = weakReference.get();
        if (activity == null || !isUsable(activity)) {
            return null;
        }
        return activity;
    }
}
