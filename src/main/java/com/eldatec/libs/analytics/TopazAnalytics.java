package com.eldatec.libs.analytics;

import android.content.Context;

import com.beltatia.platform.services.analytics.OnSessionCloseListener;
import com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever;
import com.beltatia.platform.services.analytics.topaz.SupportedPlatforms;
import com.beltatia.platform.services.analytics.topaz.TopazClient;
import com.beltatia.platform.services.analytics.topaz.TopazIdentification;

import java.util.List;
import java.util.Map;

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
    private final Integer topazEventCountThreshold;
    private final Long topazUploadInterval;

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
     * existing header provider.
     */
    @Override
    public void startSession(@NotNull Context context) {
        if (TopazClient.isInitialized()) {
            TopazClient.open();
            return;
        }
        if (topazEventCountThreshold != null) {
            TopazClient.eventCountThreshold = topazEventCountThreshold;
        }
        if (topazUploadInterval != null) {
            TopazClient.uploadInterval = topazUploadInterval;
        }
        // Notes whether this is the first run before the client stores this install's facts.
        LegacyTopazInfoRetriever.init(context);
        TopazClient.init(context, singleActivity, platform, runningOnDebugMode, topazAppId, false,
                OnSessionCloseListener.createDefaultSessionCloseListener(), new TopazIdentification("", null, ""));
        // Headers are built lazily from the manager, so header modifiers apply to each upload.
        TopazClient.setSessionHeaderCreator(() -> AnalyticsManager.Companion.getInstance().createHeader());
    }

    @Override
    public void endSession(@NotNull Context context) {
        TopazClient.close();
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
     * Before the first session the client is not set up, and this throws IllegalStateException.
     */
    @Override
    public void trackScreen(@NotNull String screenName) {
        TopazClient.tagScreen(screenName);
    }

    /**
     * Uploads now, without waiting for the count or interval triggers.
     */
    public final void triggerAllEventsUpload() {
        TopazClient.triggerAllEventsUpload();
    }
}
