/*
 * Implements AnalyticsProvider on top of the static TopazClient: events, identifiers and uploads
 * pass straight through, while sessions also drive a shared TotalTimePlayedTracker. startSession
 * applies the optional threshold and interval and creates the tracker once under the class lock.
 * It then opens or initializes the client, using ids from AnalyticsInfoRetriever and this
 * install's id, and finally installs a header provider backed by AnalyticsManager. endSession
 * closes the client and adds the elapsed session time to the stored total.
 */
package com.eldatec.libs.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.beltatia.platform.PlatformIdentification;
import com.beltatia.platform.services.analytics.OnSessionCloseListener;
import com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever;
import com.beltatia.platform.services.analytics.topaz.LocalyticsProvider;
import com.beltatia.platform.services.analytics.topaz.SupportedPlatforms;
import com.beltatia.platform.services.analytics.topaz.TopazClient;
import com.beltatia.platform.services.analytics.topaz.TopazIdentification;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Forwards calls to the process's Topaz client, which the first session sets up.
 */
public final class TopazAnalytics implements AnalyticsProvider {
    private final boolean singleActivity;
    @NotNull
    private final SupportedPlatforms platform;
    private final boolean runningOnDebugMode;
    private final String topazAppId;
    /**
     * Either of these may be null, in which case the client's current value is left in place.
     */
    private final Integer topazEventCountThreshold;
    private final Long topazUploadInterval;
    /** The total time played, kept across sessions and runs. */
    static TotalTimePlayedTracker totalTimeTracker;

    public TopazAnalytics(boolean singleActivity, @NotNull SupportedPlatforms platform, boolean runningOnDebugMode, @NotNull String topazAppId, @Nullable Integer topazEventCountThreshold, @Nullable Long topazUploadInterval) {
        this.singleActivity = singleActivity;
        this.platform = platform;
        this.runningOnDebugMode = runningOnDebugMode;
        this.topazAppId = topazAppId;
        this.topazEventCountThreshold = topazEventCountThreshold;
        this.topazUploadInterval = topazUploadInterval;
    }

    @NotNull
    public final SupportedPlatforms getPlatform$analytics_release() {
        return this.platform;
    }

    /**
     * Only the first call configures the runtime; later calls just resume the session and keep the
     * existing header provider. The client may have been set up by the platform's analytics first.
     */
    @Override
    public void startSession(@NotNull Context context) {
        // Resuming only reopens the client and restarts the tracker's session clock; the
        // threshold, interval and header provider keep their existing values.
        if (TopazClient.isInitialized() && TopazClient.headerProvider != null) {
            TopazClient.open();
            totalTimeTracker.beginSession();
            return;
        }
        // These are assigned before the client is opened or initialized below, and the static
        // fields stay set for later calls in this process.
        if (topazEventCountThreshold != null) {
            TopazClient.eventCountThreshold = topazEventCountThreshold;
        }
        if (topazUploadInterval != null) {
            TopazClient.uploadInterval = topazUploadInterval;
        }
        // The class lock lets only one caller create the tracker, and beginSession runs before the
        // field is assigned, so any code that sees the tracker sees a started session.
        synchronized (TopazAnalytics.class) {
            if (totalTimeTracker == null) {
                TotalTimePlayedTracker tracker = new TotalTimePlayedTracker();
                // Mode 0 is Context.MODE_PRIVATE.
                tracker.preferences = context.getSharedPreferences("TopazTotalTimePlayedTracker", 0);
                tracker.beginSession();
                totalTimeTracker = tracker;
            }
        }
        // A client that is initialized but has no header provider is only reopened here, not
        // initialized a second time.
        if (TopazClient.isInitialized()) {
            TopazClient.open();
        } else {
            // Notes whether this is the first run before the client stores this install's facts.
            LegacyTopazInfoRetriever.init(context);
            // TopazIdentification receives the activation date, the first install id and this
            // install's id, in that order; a null date or first install id throws before init
            // runs.
            TopazClient.init(context, singleActivity, platform, runningOnDebugMode, topazAppId, false,
                    OnSessionCloseListener.createDefaultSessionCloseListener(), new TopazIdentification(
                            AnalyticsInfoRetriever.getActivationDate(context), AnalyticsInfoRetriever.getFirstInstallId(context), installId(context)));
        }
        // This is assigned last, so the early-return branch above applies only after this full
        // setup has run. Each header is built by the current AnalyticsManager instance at the
        // moment the client asks for one.
        TopazClient.headerProvider = () -> AnalyticsManager.Companion.getInstance().createHeader();
    }

    /** This install's id: the uuid that the app id's Localytics database keeps, stored on the install's first run. */
    private String installId(Context context) {
        String installId = PlatformIdentification.getLegacyInstallId(context, topazAppId);
        // An empty result means no id is stored for this app id yet. A random UUID is then
        // inserted as an api_keys row, so later calls read the same id back.
        if (installId.isEmpty()) {
            installId = UUID.randomUUID().toString();
            ContentValues values = new ContentValues();
            values.put("api_key", topazAppId);
            values.put("uuid", installId);
            LocalyticsProvider.getInstance(context, topazAppId).getWritableDatabase().insert("api_keys", null, values);
        }
        return installId;
    }

    /**
     * Must follow startSession; the tracker is only assigned there.
     */
    @Override
    public void endSession(@NotNull Context context) {
        TopazClient.close();
        TotalTimePlayedTracker totalTimeTracker = TopazAnalytics.totalTimeTracker;
        // Locking on the tracker keeps the addition and the preference write together when two
        // session ends overlap.
        synchronized (totalTimeTracker) {
            // Example: a session that started at 1,000 ms and ends at 61,000 ms adds 60,000 ms to
            // the running total, which is then stored; apply writes it asynchronously.
            totalTimeTracker.totalPlayedMs += System.currentTimeMillis() - totalTimeTracker.sessionStartMs;
            SharedPreferences.Editor edit = totalTimeTracker.preferences.edit();
            edit.putLong("TOTAL_TIMED_PLAYED_KEY", totalTimeTracker.totalPlayedMs);
            edit.apply();
        }
    }

    @Override
    public void sendEvent(@NotNull String eventName) {
        TopazClient.tagEvent(eventName);
    }

    @Override
    public void sendEvent(@NotNull String eventName, @NotNull java.util.Map<String, String> map) {
        TopazClient.tagEvent(eventName, map);
    }

    @Override
    public void sendEvent(@NotNull String eventName, @NotNull java.util.Map<String, String> map, @NotNull List<String> list) {
        TopazClient.tagEvent(eventName, map, list);
    }

    @Override
    public void sendEvent(@NotNull String eventName, @NotNull java.util.Map<String, String> map, @NotNull List<String> list, long timestamp) {
        TopazClient.tagEvent(eventName, map, list, timestamp);
    }

    @Override
    public void setValueForIdentifier(@NotNull String identifier, @NotNull String value) {
        TopazClient.setValueForIdentifier(identifier, value);
    }

    /**
     * A screen tracked before the client is set up waits, and is sent once it is.
     */
    @Override
    public void trackScreen(@NotNull String screenName) {
        TopazClient.enqueue(() -> TopazClient.tagScreen(screenName));
    }

    public final void triggerAllEventsUpload() {
        TopazClient.triggerAllEventsUpload();
    }
}
