package com.beltatia.platform.services.remoteconfig;

import android.content.Context;

import com.beltatia.platform.services.analytics.IAnalyticsManager;
import com.beltatia.platform.services.remoteconfig.abtest.ABTestListener;
import com.beltatia.platform.services.remoteconfig.abtest.ABTestManager;
import com.beltatia.platform.services.remoteconfig.abtest.ABTestManagerBuilder;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Builder entity to help creating and configuring new {@link RemoteConfig} instances
 */
public final class RemoteConfigBuilder {

    /**
     * Kept as passed in. build() gives RemoteConfig the application context but gives the
     * ABTestManager this original context.
     */
    @NotNull
    private final Context context;
    private long updateIntervalMillis;
    public IAnalyticsManager analyticsManager;
    private boolean passiveMode;
    private boolean debug;
    private boolean disableABTestInitialization;
    @Nullable
    private UpdateListener updateListener;
    @Nullable
    private ABTestListener abTestListener;

    public RemoteConfigBuilder(@NotNull Context context) {
        super();
        this.context = context;
        // Default of 5 minutes (300000 ms = 5 * 60 * 1000).
        updateIntervalMillis = 300000L;
    }

    /**
     * Updates the default update interval. Defaults to 5 minutes
     *
     * @param intervalMillis The time between updates
     * @return The instance of this builder
     */
    @NotNull
    public final RemoteConfigBuilder withUpdateInterval(long intervalMillis) {
        // Zero and negative intervals are rejected with IllegalArgumentException; 1 ms is the
        // smallest accepted value.
        if (!(intervalMillis >= 1)) {
            throw new IllegalArgumentException("Update interval can't be smaller than 1");
        }
        this.updateIntervalMillis = intervalMillis;
        return this;
    }

    public final long getUpdateIntervalMillis$platform_release() {
        return updateIntervalMillis;
    }

    public final void setUpdateIntervalMillis$platform_release(long updateIntervalMillis) {
        this.updateIntervalMillis = updateIntervalMillis;
    }

    /**
     * The analytics manager to be used to check for Ab Tests. Unless AB Test initialization
     * is explicitly disabled, the {@link RemoteConfig} will initialize a new {@link ABTestManager} with it
     *
     * @param manager The service instance to be used
     * @return The instance of this builder
     */
    @NotNull
    public final RemoteConfigBuilder withAnalyticsManager(@NotNull IAnalyticsManager manager) {
        setAnalyticsManager$platform_release(manager);
        return this;
    }

    /**
     * No default exists. If withAnalyticsManager was never called, this throws
     * UninitializedPropertyAccessException.
     */
    @NotNull
    public final IAnalyticsManager getAnalyticsManager$platform_release() {
        IAnalyticsManager analyticsManager = this.analyticsManager;
        if (analyticsManager != null) {
            return analyticsManager;
        }
        Intrinsics.throwUninitializedPropertyAccessException("analyticsManager");
        throw null;
    }

    public final void setAnalyticsManager$platform_release(@NotNull IAnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    /**
     * If set to true, the {@link RemoteConfig} will be initialized on Passive mode
     *
     * @param isPassive true if the service should initialize on passive mode, false otherwise
     * @return The instance of this builder
     */
    @NotNull
    public final RemoteConfigBuilder withPassiveMode(boolean isPassive) {
        this.passiveMode = isPassive;
        return this;
    }

    public final boolean getPassiveMode$platform_release() {
        return passiveMode;
    }

    public final void setPassiveMode$platform_release(boolean passiveMode) {
        this.passiveMode = passiveMode;
    }

    /**
     * If set to true, will enable debugging mode, which uses the staging or debug URL and
     * credentials. DO NOT use on production code
     *
     * @param isDebug true if the service should use debugging tools, false otherwise
     * @return The instance of this builder
     */
    @NotNull
    public final RemoteConfigBuilder withDebug(boolean isDebug) {
        this.debug = isDebug;
        return this;
    }

    public final boolean getDebug$platform_release() {
        return debug;
    }

    public final void setDebug$platform_release(boolean debug) {
        this.debug = debug;
    }

    /**
     * Registers the passed listener on the built {@link RemoteConfig} instance right away instead of
     * waiting for initialization.
     *
     * @param listener The update listener
     * @return The instance of this builder
     */
    @NotNull
    public final RemoteConfigBuilder withUpdateListener(@NotNull UpdateListener listener) {
        this.updateListener = listener;
        return this;
    }

    @Nullable
    public final UpdateListener getUpdateListener$platform_release() {
        return updateListener;
    }

    public final void setUpdateListener$platform_release(@Nullable UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * Attaches the passed listener to the {@link ABTestManager}, which is initialized as a part of the
     * build process. A default listener is used if none is set.
     *
     * @param listener The ab test callback listener
     * @return The instance of this builder
     */
    @NotNull
    public final RemoteConfigBuilder withABTestListener(@NotNull ABTestListener listener) {
        this.abTestListener = listener;
        return this;
    }

    @Nullable
    public final ABTestListener getAbTestListener$platform_release() {
        return this.abTestListener;
    }

    public final void setAbTestListener$platform_release(@Nullable ABTestListener abTestListener) {
        this.abTestListener = abTestListener;
    }

    /**
     * Disables the initialization of the {@link ABTestManager} within the build process.
     *
     * @return The instance of this builder
     */
    @NotNull
    public final RemoteConfigBuilder disableABTestInitialization() {
        this.disableABTestInitialization = true;
        return this;
    }

    public final boolean getDisableABTestInitialization$platform_release() {
        return disableABTestInitialization;
    }

    public final void setDisableABTestInitialization$platform_release(boolean disableABTestInitialization) {
        this.disableABTestInitialization = disableABTestInitialization;
    }

    /**
     * Builds a new {@link RemoteConfig} instance with the configuration set
     *
     * @return The newly constructed {@link RemoteConfig} instance
     */
    @NotNull
    public final RemoteConfig build() {
        // Fails with a NullPointerException if the context has no application context. Debug is
        // applied right after construction, before any listener or AB test manager is attached.
        RemoteConfig config = new RemoteConfig(Objects.requireNonNull(context.getApplicationContext()), updateIntervalMillis, passiveMode);
        config.setDebug(debug);
        UpdateListener updateListener = this.updateListener;
        // The update listener is registered only when one was set; otherwise the config starts
        // with none.
        if (updateListener != null) {
            config.registerListener(updateListener);
        }
        // Only this branch needs the analytics manager. With AB test initialization disabled,
        // build() succeeds even if no analytics manager was set.
        if (!disableABTestInitialization) {
            ABTestListener listener;
            // A no-op default used when withABTestListener was never called, so the manager always
            // gets a non-null listener.
            listener = new ABTestListener() {
                @Override
                public void onTestsHandled(boolean handled) {
                }
            };
            // The manager is wired to the config built above, so it reads this instance and not
            // some other RemoteConfig.
            ABTestManagerBuilder builder = ABTestManager.Companion
                    .init(context)
                    .withAnalyticsManager(getAnalyticsManager$platform_release())
                    .withRemoteConfig(config);
            ABTestListener listener2 = this.abTestListener;
            if (listener2 != null) {
                listener = listener2;
            }
            ABTestManager manager = builder.withListener(listener).build();
            // Attached last. When initialization is disabled, the config is returned without any
            // ABTestManager.
            config.setAbTestManager$platform_release(manager);
        }
        return config;
    }
}
