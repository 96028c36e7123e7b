/*
 * Header modifier that writes the Topaz client's event-count threshold and upload interval into
 * the header as strings, under the two attribute keys.
 */
package com.eldatec.libs.analytics;

import com.beltatia.platform.services.analytics.topaz.TopazClient;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class AnalyticsUploadTriggerModifier implements AnalyticsHeaderModifier {
    @NotNull
    public static final AnalyticsUploadTriggerModifier INSTANCE = new AnalyticsUploadTriggerModifier();
    @NotNull
    public static final String TOPAZ_EVENT_COUNT_THRESHOLD_ATTRIBUTE = "eventCountThreshold";
    @NotNull
    public static final String TOPAZ_UPLOAD_INTERVAL_ATTRIBUTE = "uploadInterval";

    private AnalyticsUploadTriggerModifier() {
    }

    @Override
    public void editHeader(@NotNull Map<String, String> map) {
        // The static fields are read on every call, so values that TopazAnalytics.startSession
        // assigns show up in headers edited afterwards.
        map.put(TOPAZ_EVENT_COUNT_THRESHOLD_ATTRIBUTE, String.valueOf(TopazClient.eventCountThreshold));
        map.put(TOPAZ_UPLOAD_INTERVAL_ATTRIBUTE, String.valueOf(TopazClient.uploadInterval));
    }
}
