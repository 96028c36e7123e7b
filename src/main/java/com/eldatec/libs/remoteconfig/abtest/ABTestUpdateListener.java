/*
 * Applies the A/B test config once a remote-config update finishes, saves the resulting test
 * state, sends an attribution analytics event for each trackable test and reports the outcome to
 * the ABTestListener. On finish it reads the "TFGABTests" data and passes it to the ABTestState
 * held in ABTestManager.SharedState, then saves that state. Each attribution event is sent only if
 * no SharedPreferences flag exists yet for its name, version and group. Update failures count as
 * retries only while the shared retry mode is on; forced updates continue until three failures
 * have been counted.
 */
package com.eldatec.libs.remoteconfig.abtest;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltatia.platform.services.remoteconfig.UpdateListener;
import com.beltatia.platform.services.remoteconfig.abtest.ABTestListener;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.remoteconfig.RemoteConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class ABTestUpdateListener implements UpdateListener {

    private final @NotNull Context context;
    private final @NotNull AnalyticsManager analyticsManager;
    private final @NotNull ABTestListener abTestListener;
    private final @NotNull RemoteConfig remoteConfig;
    private final @NotNull ABTestManager.SharedState managerSharedState;

    /**
     * Private preferences file with one boolean flag per attribution event already sent, so events
     * are not resent after a restart.
     */
    private final SharedPreferences sharedPrefs;
    /**
     * Failure budget set to 3 at construction, on finish and on giving up; it is only decremented
     * while retry mode is on.
     */
    private int retryCount;

    public ABTestUpdateListener(
            final @NotNull Context context,
            final @NotNull AnalyticsManager analyticsManager,
            final @NotNull ABTestListener abTestListener,
            final @NotNull RemoteConfig remoteConfig,
            final @NotNull ABTestManager.SharedState managerSharedState) {

        this.context = Objects.requireNonNull(context);
        this.analyticsManager = Objects.requireNonNull(analyticsManager);
        this.abTestListener = Objects.requireNonNull(abTestListener);
        this.remoteConfig = Objects.requireNonNull(remoteConfig);
        this.managerSharedState = Objects.requireNonNull(managerSharedState);

        sharedPrefs = context.getSharedPreferences("com.eldatec.libs.abtest.ABTestManager.ABTestUpdateListener", Context.MODE_PRIVATE);
        retryCount = 3;
    }

    @Override
    public void onUpdateStarted() {

    }

    @Override
    public void onUpdateFinished() {

        // A finished update ends any retry cycle and restores the full budget, so a later run of
        // failures starts again from 3.
        managerSharedState.setRetryModeEnabled(false);
        retryCount = 3;

        // abTestConfig stays null when hasDefaultValue reports false for the key, and that case is
        // handled the same as an empty config below.
        final ABTestConfig abTestConfig = remoteConfig.hasDefaultValue("TFGABTests")
                ? (ABTestConfig) remoteConfig.getData("TFGABTests")
                : null;

        // A missing or test-less config still reports success (true), so the listener is notified
        // on every path through this method.
        if (abTestConfig == null || !abTestConfig.hasTests()) {
            Logger.log(this, "No tests to handle");
            abTestListener.onTestsHandled(true);
            return;
        }

        // Process config
        final ABTestState testState = managerSharedState.getTestState();
        // The state is updated before it is saved, so the saved state reflects this config.
        testState.handleFinalConfig(abTestConfig);

        // Saving state after processing updated config
        ABTestState.Companion.save(context, managerSharedState.getTestState());

        // Send analytics events upon resolving the state
        for (final ABTest test : abTestConfig.getTests()) {
            if (!test.isTrackable()) continue;
            // The same map is the event payload and, serialized, the preference key.
            final Map<String, String> params = new HashMap<>();
            params.put("name", test.getName());
            params.put("version", String.valueOf(test.getVersion()));
            params.put("group", test.getGroup());

            // The flag is written only after sendEvent returns; a test whose version or group
            // changes produces a new key, so its event is sent again.
            if (!this.eventAlreadySent("ABTestAttribution", params)) {
                analyticsManager.sendEvent("ABTestAttribution", params);
                this.recordEventSent("ABTestAttribution", params);
            }
        }

        abTestListener.onTestsHandled(true);
    }

    @Override
    public void onUpdateFailed() {

        // Failures outside retry mode are ignored: no callback and no change to the count.
        if (!managerSharedState.isRetryModeEnabled()) return;

        // Trace from 3: first failure leaves 2 and forces an update, second leaves 1 and forces
        // another, third reaches 0, resets to 3 and reports false.
        if (--retryCount <= 0) {
            managerSharedState.setRetryModeEnabled(false);
            retryCount = 3;
            abTestListener.onTestsHandled(false);
        } else {
            remoteConfig.forceUpdate();
        }
    }

    @Override
    public void onUpdateUnnecessary() {
        // Reports success without touching the test state or sending any events.
        abTestListener.onTestsHandled(true);
    }

    private boolean eventAlreadySent(final String eventName, final Map<String, String> params) {
        // Keys that were never written read as false, meaning the event has not been sent.
        return sharedPrefs.getBoolean(getSerializedEvent(eventName, params), false);
    }

    private void recordEventSent(final String eventName, final Map<String, String> params) {
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(getSerializedEvent(eventName, params), true);
        // apply updates the in-memory preferences immediately and writes to disk in the
        // background.
        editor.apply();
    }

    private String getSerializedEvent(final String eventName, final Map<String, String> params) {
        // The key is the event name followed by the params passed through GSON.toJson, so different
        // params give separate entries.
        return eventName + ABTestManager.GSON.toJson(params);
    }
}
