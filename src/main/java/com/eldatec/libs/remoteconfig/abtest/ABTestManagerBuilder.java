/*
 * Collects the dependencies of an ABTestManager and creates it. An analytics manager and a remote
 * config must both be set before build, which otherwise throws a NullPointerException naming the
 * missing one. The listener is optional and defaults to one that only logs whether the tests were
 * handled. Each with-method rejects null and returns the builder for chaining.
 */
package com.eldatec.libs.remoteconfig.abtest;

import android.content.Context;

import com.beltatia.platform.services.remoteconfig.abtest.ABTestListener;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.remoteconfig.RemoteConfig;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ABTestManagerBuilder
{
    @NotNull
    private final Context context;

    @Nullable
    private AnalyticsManager analyticsManager;
    @Nullable
    private RemoteConfig remoteConfig;

    @Nullable
    private ABTestListener listener;

    public ABTestManagerBuilder(@NotNull Context context)
    {
        this.context = Objects.requireNonNull(context);

        // Default listener, used unless withListener replaces it.
        this.listener = new ABTestListener()
        {
            @Override
            public void onTestsHandled(boolean success)
            {
                Logger.log(ABTestListener.class, "A/B Tests handled; success=%b", success);
            }
        };
    }

    @NotNull
    public final ABTestManagerBuilder withAnalyticsManager(@NotNull AnalyticsManager analyticsManager)
    {
        this.analyticsManager = Objects.requireNonNull(analyticsManager);

        return this;
    }

    @NotNull
    public final ABTestManagerBuilder withRemoteConfig(@NotNull RemoteConfig remoteConfig)
    {
        this.remoteConfig = Objects.requireNonNull(remoteConfig);

        return this;
    }

    @NotNull
    public final ABTestManagerBuilder withListener(@NotNull ABTestListener listener)
    {
        this.listener = Objects.requireNonNull(listener);

        return this;
    }

    @NotNull
    public final ABTestManager build()
    {
        // Each build creates a new manager from the current settings, so the builder can be
        // reused.
        return new ABTestManager(context, Objects.requireNonNull(analyticsManager, "analyticsManager"), Objects.requireNonNull(remoteConfig, "remoteConfig"), listener);
    }
}
