/*
 * Registered as activity lifecycle callbacks, it counts activities that have started and not yet
 * stopped. It acts only when that count moves from zero to one or from one to zero. On entering
 * the foreground, it starts the session before sending the foreground event. On leaving, it sends
 * the background event before ending the session, so both events fall inside a session. The other
 * lifecycle callbacks do nothing.
 */
package com.eldatec.libs.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.eldatec.libs.core.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens the analytics session when the app comes to the foreground (its first started activity) and closes it when the
 * app goes to the background (its last activity stopped). The activity that the manager was built from counts as
 * started.
 */
public final class AnalyticsLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    @NotNull
    private final AnalyticsManager analyticsManager;
    @NotNull
    private final Context applicationContext;
    /**
     * The count starts at 1 because the activity passed to the constructor is already started.
     * When that activity stops, the count reaches 0 and the session closes.
     */
    private int startedActivities = 1;

    public AnalyticsLifecycleTracker(@NotNull AnalyticsManager analyticsManager, @NotNull Activity activity) {
        this.analyticsManager = analyticsManager;
        // Only the application context is kept, not the activity, so the tracker does not hold on
        // to the activity that built it.
        this.applicationContext = activity.getApplicationContext();
    }

    @Override
    public void onActivityStarted(@NotNull Activity activity) {
        // The post-increment tests the old value. From 0, the count becomes 1 and the session
        // opens. From 1, it becomes 2 and nothing else happens.
        if (startedActivities++ == 0) {
            Logger.log(this, "App entered foreground - opening session");
            analyticsManager.startSession$core_release(applicationContext);
            analyticsManager.sendEvent("catalog.libs.analytics.AppEnteredForeground");
        }
    }

    @Override
    public void onActivityStopped(@NotNull Activity activity) {
        // The pre-decrement tests the new value. From 1, the count becomes 0 and the session
        // closes. From 2, it becomes 1 and the session stays open.
        if (--startedActivities == 0) {
            Logger.log(this, "App entered background - closing session");
            analyticsManager.sendEvent("catalog.libs.analytics.AppEnteredBackground");
            analyticsManager.endSession$core_release(applicationContext);
        }
    }

    @Override
    public void onActivityCreated(@NotNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NotNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NotNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NotNull Activity activity, @NotNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NotNull Activity activity) {
    }
}
