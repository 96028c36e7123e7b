package com.eldatec.libs.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.moloco.sdk.internal.publisher.i;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tennis.core.AnalyticsInfoStore;
import tennis.core.AnalyticsPlatform;
import tennis.core.ContextTask;
import tennis.core.DeferredCall;
import tennis.core.DeferredEvent;
import tennis.core.DeferredStart;
import tennis.core.DeferredScreen;
import tennis.core.DeferredValue;
import tennis.core.HeaderProvider;
import tennis.core.SessionTimer;
import tennis.core.TopazClient;
import tennis.core.TopazRuntime;

/**
 * Forwards calls to the Topaz client, or queues them while no client exists yet.
 */
public final class TopazAnalytics implements AnalyticsProvider {
    private final boolean singleActivity;
    @NotNull
    private final AnalyticsPlatform platform;
    private final boolean runningOnDebugMode;
    private final String topazAppId;
    private final Integer topazEventCountThreshold;
    private final Long topazUploadInterval;

    public TopazAnalytics(boolean singleActivity, @NotNull AnalyticsPlatform platform, boolean runningOnDebugMode, @NotNull String topazAppId, @Nullable Integer topazEventCountThreshold, @Nullable Long topazUploadInterval) {
        this.singleActivity = singleActivity;
        this.platform = platform;
        this.runningOnDebugMode = runningOnDebugMode;
        this.topazAppId = topazAppId;
        this.topazEventCountThreshold = topazEventCountThreshold;
        this.topazUploadInterval = topazUploadInterval;
    }

    @NotNull
    public final AnalyticsPlatform getPlatform$analytics_release() {
        return this.platform;
    }

    /**
     * Only the first call configures the runtime; later calls just resume the session and keep the
     * existing header provider.
     */
    @Override
    public void startSession(@NotNull Context context) {
        TopazClient client = TopazRuntime.client;
        if (client != null) {
            TopazRuntime.resumeSession();
            return;
        }
        boolean singleActivity = this.singleActivity;
        AnalyticsPlatform platform = this.platform;
        boolean runningOnDebugMode = this.runningOnDebugMode;
        String topazAppId = this.topazAppId;
        Integer topazEventCountThreshold = this.topazEventCountThreshold;
        Long topazUploadInterval = this.topazUploadInterval;
        if (client == null) {
            if (topazEventCountThreshold != null) {
                TopazRuntime.eventCountThreshold = topazEventCountThreshold;
            }
            if (topazUploadInterval != null) {
                TopazRuntime.uploadInterval = topazUploadInterval;
            }
            // Keeps the application context rather than the caller's context, so the runtime can
            // outlive an Activity.
            Context applicationContext = TopazRuntime.appContext = context.getApplicationContext();
            // The advertising ID is fetched on the store executor, only if it is not known yet.
            if (AnalyticsInfoStore.advertisingId == null) {
                AnalyticsInfoStore.executor.execute(new ContextTask(applicationContext, 5));
            }
            // Start is queued, not run directly, so calls made before the client exists keep their
            // order.
            TopazRuntime.enqueue(new DeferredStart(topazAppId, platform, runningOnDebugMode, singleActivity, 1));
            // Built after the overrides above so it uses the configured threshold and interval.
            TopazRuntime.sessionTimer = new SessionTimer(TopazRuntime.eventCountThreshold, TopazRuntime.uploadInterval);
            // Locked on the class so concurrent starts create only one tracker.
            synchronized (TopazRuntime.class) {
                if (TopazRuntime.totalTimeTracker == null) {
                    i iVar = new i(0);
                    SharedPreferences sharedPreferences = context.getSharedPreferences("TopazTotalTimePlayedTracker", 0);
                    iVar.c = sharedPreferences;
                    iVar.b();
                    TopazRuntime.totalTimeTracker = iVar;
                }
            }
        }
        // Headers are built lazily from the manager, so header modifiers apply to each upload.
        TopazRuntime.headerProvider = new HeaderProvider() {
            @Override
            public Map<String, String> createHeader() {
                return AnalyticsManager.Companion.getInstance().createHeader();
            }
        };
    }

    /**
     * Must follow startSession; the tracker and session timer are only assigned there.
     */
    @Override
    public void endSession(@NotNull Context context) {
        TopazClient client = TopazRuntime.client;
        if (client == null) {
            TopazRuntime.enqueue(new DeferredCall(15));
        } else {
            client.endSession();
        }
        i totalTimeTracker = TopazRuntime.totalTimeTracker;
        synchronized (totalTimeTracker) {
            totalTimeTracker.b += System.currentTimeMillis() - totalTimeTracker.a;
            SharedPreferences.Editor edit = ((SharedPreferences) totalTimeTracker.c).edit();
            edit.putLong("TOTAL_TIMED_PLAYED_KEY", totalTimeTracker.b);
            edit.apply();
        }
        SessionTimer sessionTimer = TopazRuntime.sessionTimer;
        // Cancels any pending timer callback and clears the event count so the next session starts
        // fresh.
        synchronized (sessionTimer) {
            sessionTimer.handler.removeCallbacks(sessionTimer.runnable);
            sessionTimer.active = false;
            sessionTimer.eventCount = 0;
        }
    }

    @Override
    public void sendEvent(@NotNull String eventName) {
        TopazClient client = TopazRuntime.client;
        if (client == null) {
            // Overloads without a timestamp pass 0.
            TopazRuntime.enqueue(new DeferredEvent(eventName, (java.util.Map) null, (List) null, 0L, 0));
        } else {
            client.sendEvent(eventName, null, null, 0L);
        }
        // Every event, queued or sent, resets the session timer; setValueForIdentifier does not.
        TopazRuntime.sessionTimer.reset();
    }

    @Override
    public void sendEvent(@NotNull String eventName, @NotNull java.util.Map<String, String> map) {
        TopazClient client = TopazRuntime.client;
        if (client == null) {
            TopazRuntime.enqueue(new DeferredEvent(eventName, map, (List) null, 0L, 0));
        } else {
            client.sendEvent(eventName, map, null, 0L);
        }
        TopazRuntime.sessionTimer.reset();
    }

    @Override
    public void sendEvent(@NotNull String eventName, @NotNull java.util.Map<String, String> map, @NotNull List<String> list) {
        TopazClient client = TopazRuntime.client;
        if (client == null) {
            TopazRuntime.enqueue(new DeferredEvent(eventName, map, list, 0L, 0));
        } else {
            client.sendEvent(eventName, map, list, 0L);
        }
        TopazRuntime.sessionTimer.reset();
    }

    @Override
    public void sendEvent(@NotNull String eventName, @NotNull java.util.Map<String, String> map, @NotNull List<String> list, long timestamp) {
        TopazClient client = TopazRuntime.client;
        if (client == null) {
            TopazRuntime.enqueue(new DeferredEvent(eventName, map, list, timestamp, 0));
        } else {
            client.sendEvent(eventName, map, list, timestamp);
        }
        TopazRuntime.sessionTimer.reset();
    }

    @Override
    public void setValueForIdentifier(@NotNull String identifier, @NotNull String value) {
        TopazClient client = TopazRuntime.client;
        if (client == null) {
            TopazRuntime.enqueue(new DeferredValue(identifier, value, 0));
        } else {
            client.setValueForIdentifier(identifier, value);
        }
    }

    @Override
    public void trackScreen(@NotNull String screenName) {
        TopazClient client = TopazRuntime.client;
        if (client == null) {
            TopazRuntime.enqueue(new DeferredScreen(screenName, 2));
        } else {
            client.trackScreen(screenName);
        }
        TopazRuntime.sessionTimer.reset();
    }

    /**
     * Uploads now, without waiting for the count or interval triggers.
     */
    public final void triggerAllEventsUpload() {
        TopazRuntime.uploadAllEvents();
    }
}
