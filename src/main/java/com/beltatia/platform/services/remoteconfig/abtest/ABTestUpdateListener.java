/*
 * Reacts to the end of each remote config update for A/B tests. After a finished update it joins
 * every test in the fetched config, saves the state and sends an attribution event for each
 * trackable test unless the same event was sent before. It then reports exposed segxp experiments
 * to remote config. While retry mode is on, failures force further updates up to a fixed count
 * before the host listener is told of failure; every other outcome reports success.
 */
package com.beltatia.platform.services.remoteconfig.abtest;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldatec.libs.core.Logger;
import com.beltatia.platform.services.analytics.IAnalyticsManager;
import com.beltatia.platform.services.remoteconfig.RemoteConfig;
import com.beltatia.platform.services.remoteconfig.UpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class ABTestUpdateListener implements UpdateListener {
    @NotNull
    private final ABTestListener abTestListener;
    @NotNull
    private final IAnalyticsManager analyticsManager;
    @NotNull
    private final Context context;
    @NotNull
    private final ABTestManager.SharedState managerSharedState;
    /**
     * Failures left before giving up; reset to 3 whenever retrying ends.
     */
    private int retryCount;
    @NotNull
    private final RemoteConfig remoteConfig;
    /**
     * Holds a true flag for each serialized attribution event already sent.
     */
    private final SharedPreferences sharedPrefs;

    public ABTestUpdateListener(@NotNull Context context, @NotNull IAnalyticsManager analyticsManager, @NotNull ABTestListener abTestListener, @NotNull RemoteConfig remoteConfig, @NotNull ABTestManager.SharedState managerSharedState) {
        this.context = context;
        this.analyticsManager = analyticsManager;
        this.abTestListener = abTestListener;
        this.remoteConfig = remoteConfig;
        this.managerSharedState = managerSharedState;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.eldatec.libs.abtest.ABTestManager.ABTestUpdateListener", 0);
        this.sharedPrefs = sharedPreferences;
        this.retryCount = 3;
    }

    private final boolean eventAlreadySent(String eventName, Map<String, String> map) {
        return this.sharedPrefs.getBoolean(getSerializedEvent(eventName, map), false);
    }

    private final String getSerializedEvent(String eventName, Map<String, String> map) {
        // The key is the event name followed by the params as JSON, so a change in name, version,
        // group or segxp pair gives a new key and a new event.
        return eventName + ABTestManager.GSON.toJson(map);
    }

    private final void recordEventSent(String eventName, Map<String, String> map) {
        String serializedEvent = getSerializedEvent(eventName, map);
        SharedPreferences.Editor editSP = this.sharedPrefs.edit();
        editSP.putBoolean(serializedEvent, true);
        editSP.apply();
    }

    @Override
    public void onUpdateFailed() {
        // Outside retry mode a failure changes nothing here.
        if (!this.managerSharedState.isRetryModeEnabled()) {
            return;
        }
        int i = this.retryCount - 1;
        this.retryCount = i;
        // Starting from 3, the first two failures force another update, and the third ends retry
        // mode, restores the count and reports failure.
        if (i > 0) {
            this.remoteConfig.forceUpdate();
            return;
        }
        this.managerSharedState.setRetryModeEnabled(false);
        this.retryCount = 3;
        this.abTestListener.onTestsHandled(false);
    }

    @Override
    public void onUpdateStarted() {
    }

    @Override
    public void onUpdateFinished() {
        SegXPTracking segXPTracking;
        // Any finished update ends retry mode and restores the retry count.
        this.managerSharedState.setRetryModeEnabled(false);
        this.retryCount = 3;
        // getData is read only when the key has a default value; otherwise the config counts as
        // absent and the update still reports success.
        ABTestConfig abTestConfig = (this.remoteConfig.hasDefaultValue("TFGABTests") ? (ABTestConfig) this.remoteConfig.getData("TFGABTests") : null);
        if (abTestConfig != null && abTestConfig.hasTests()) {
            ArrayList<String> exposedExperiments = new ArrayList<>();
            if (this.remoteConfig.hasDefaultValue("SegXPTracking")) {
                segXPTracking = (SegXPTracking) this.remoteConfig.getData("SegXPTracking");
            } else {
                segXPTracking = null;
            }
            // Every test in the config is joined and saved, untrackable ones included; only
            // trackable ones get events below.
            this.managerSharedState.getTestState().handleFinalConfig(abTestConfig);
            ABTestState.Companion.save(this.context, this.managerSharedState.getTestState());
            List<ABTest> trackableTests = new ArrayList<>();
            for (ABTest test : abTestConfig.getTests()) {
                if (test.isTrackable()) {
                    trackableTests.add(test);
                }
            }
            Iterator<ABTest> it = trackableTests.iterator();
            while (it.hasNext()) {
                ABTest test = it.next();
                Map<String, String> params = new HashMap<>();
                params.put("name", test.getName());
                params.put("version", String.valueOf(test.getVersion()));
                params.put("group", test.getGroup());
                // A segxp test gets the tracking key and value in its event when the key is
                // non-empty, and it is listed as exposed even without tracking data.
                if (test.isSegxpExperiment()) {
                    if (segXPTracking != null && segXPTracking.getTrackingKey().length() > 0) {
                        params.put(segXPTracking.getTrackingKey(), segXPTracking.getTrackingValue());
                    }
                    exposedExperiments.add(test.getName());
                }
                // Because the event is recorded after it is sent, it goes out once for as long as
                // these preferences keep its key.
                if (!eventAlreadySent("ABTestAttribution", params)) {
                    this.analyticsManager.sendEvent("ABTestAttribution", params);
                    recordEventSent("ABTestAttribution", params);
                }
            }
            // The exposed list goes to remote config only when tracking data is present, together
            // with its tracking value.
            if (!exposedExperiments.isEmpty() && segXPTracking != null) {
                this.remoteConfig.trackSegXPExposedExperiments(exposedExperiments, segXPTracking.getTrackingValue());
            }
            this.abTestListener.onTestsHandled(true);
            return;
        }
        Logger.log(this, "No tests to handle");
        this.abTestListener.onTestsHandled(true);
    }

    @Override
    public void onUpdateUnnecessary() {
        this.abTestListener.onTestsHandled(true);
    }
}
