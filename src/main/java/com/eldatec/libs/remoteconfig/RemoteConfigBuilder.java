/*
 * Collects options for RemoteConfig and creates it in build, which also wires an A/B test manager
 * to the new instance unless that is disabled. The with methods return the builder so calls chain.
 * withUpdateInterval checks its argument at once; the RemoteConfig constructor checks the context
 * and the interval when build runs.
 */
package com.eldatec.libs.remoteconfig;

import android.content.Context;

import com.beltatia.platform.services.remoteconfig.UpdateListener;
import com.beltatia.platform.services.remoteconfig.abtest.ABTestListener;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.remoteconfig.abtest.ABTestManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RemoteConfigBuilder {

    private final @NotNull Context context;
    /**
     * Public and unchecked. It stays null unless set, and build passes it to the A/B test manager
     * as it is.
     */
    public AnalyticsManager analyticsManager;

    /**
     * Five minutes, used when no interval is set.
     */
    private long updateIntervalMillis = 300000L;
    private @Nullable UpdateListener updateListener;
    private @Nullable ABTestListener abTestListener;
    private boolean debug;
    private boolean passiveMode;
    private boolean disableABTestInitialization;

    public RemoteConfigBuilder(@NotNull Context context) {
        this.context = context;
    }

    @NotNull
    public final RemoteConfig build() {
        // The constructor rejects a null context or a non-positive interval and replaces the
        // shared instance. This must happen before the A/B test manager asks for the instance
        // below.
        RemoteConfig remoteConfig = new RemoteConfig(context, updateIntervalMillis, passiveMode);
        remoteConfig.setDebug(debug);

        if (updateListener != null) {
            remoteConfig.registerListener(updateListener);
        }

        // The manager receives the instance just constructed, through RemoteConfig.getInstance,
        // and the analytics manager, which may be null. It also gets the caller's listener, or the
        // no-op one when none was given.
        if (!disableABTestInitialization) {
            ABTestListener dummyABTestListener = new DefaultABTestListener();
            ABTestManager abTestManager = ABTestManager.Companion.init(context)
                    .withAnalyticsManager(analyticsManager)
                    .withRemoteConfig(RemoteConfig.getInstance())
                    .withListener(this.abTestListener != null ? this.abTestListener : dummyABTestListener)
                    .build();

            remoteConfig.setABTestManager(abTestManager);
        }

        return remoteConfig;
    }

    @NotNull
    public final RemoteConfigBuilder disableABTestInitialization() {
        disableABTestInitialization = true;
        return this;
    }

    /**
     * These accessors read and write the same fields as the with methods, without chaining or the
     * interval check.
     */
    @Nullable
    public final ABTestListener getAbTestListener$remoteconfig_release() {
        return abTestListener;
    }

    @NotNull
    public final AnalyticsManager getAnalyticsManager$remoteconfig_release() {
        return analyticsManager;
    }

    public final boolean getDebug$remoteconfig_release() {
        return debug;
    }

    public final boolean getDisableABTestInitialization$remoteconfig_release() {
        return disableABTestInitialization;
    }

    public final boolean getPassiveMode$remoteconfig_release() {
        return passiveMode;
    }

    public final long getUpdateIntervalMillis$remoteconfig_release() {
        return updateIntervalMillis;
    }

    @Nullable
    public final UpdateListener getUpdateListener$remoteconfig_release() {
        return updateListener;
    }

    public final void setAbTestListener$remoteconfig_release(@Nullable ABTestListener abTestListener) {
        this.abTestListener = abTestListener;
    }

    public final void setAnalyticsManager$remoteconfig_release(@NotNull AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    public final void setDebug$remoteconfig_release(boolean debug) {
        this.debug = debug;
    }

    public final void setDisableABTestInitialization$remoteconfig_release(boolean disableABTestInitialization) {
        this.disableABTestInitialization = disableABTestInitialization;
    }

    public final void setPassiveMode$remoteconfig_release(boolean passiveMode) {
        this.passiveMode = passiveMode;
    }

    public final void setUpdateIntervalMillis$remoteconfig_release(long updateIntervalMillis) {
        this.updateIntervalMillis = updateIntervalMillis;
    }

    public final void setUpdateListener$remoteconfig_release(@Nullable UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    @NotNull
    public final RemoteConfigBuilder withABTestListener(@NotNull ABTestListener listener) {
        abTestListener = listener;
        return this;
    }

    @NotNull
    public final RemoteConfigBuilder withAnalyticsManager(@NotNull AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
        return this;
    }

    @NotNull
    public final RemoteConfigBuilder withDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /**
     * Passive mode only stops onStart from fetching; forceUpdate still fetches.
     */
    @NotNull
    public final RemoteConfigBuilder withPassiveMode(boolean passiveMode) {
        this.passiveMode = passiveMode;
        return this;
    }

    @NotNull
    public final RemoteConfigBuilder withUpdateInterval(long interval) {
        // An interval of 0 or less is refused with IllegalArgumentException.
        if (interval < 1L) {
            throw new IllegalArgumentException("Update interval can't be smaller than 1");
        } else {
            updateIntervalMillis = interval;
            return this;
        }
    }

    @NotNull
    public final RemoteConfigBuilder withUpdateListener(@NotNull UpdateListener listener) {
        updateListener = listener;
        return this;
    }
}
