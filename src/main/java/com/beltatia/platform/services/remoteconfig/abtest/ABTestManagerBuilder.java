/*
 * Collects the context, analytics manager, remote config and listener through chained with-calls,
 * and build creates an ABTestManager from them. The analytics manager and the remote config must
 * both be set before build; the listener is optional.
 */
package com.beltatia.platform.services.remoteconfig.abtest;

import android.content.Context;

import com.eldatec.libs.core.Logger;
import com.beltatia.platform.services.analytics.IAnalyticsManager;
import com.beltatia.platform.services.remoteconfig.RemoteConfig;

import org.jetbrains.annotations.NotNull;

public final class ABTestManagerBuilder {
    private IAnalyticsManager analyticsManager;
    @NotNull
    private final Context context;
    @NotNull
    private ABTestListener listener;
    private RemoteConfig remoteConfig;

    public ABTestManagerBuilder(@NotNull Context context) {
        this.context = context;
        // The default listener only logs the outcome, so build works without withListener.
        this.listener = new ABTestListener() {
            @Override
            public void onTestsHandled(boolean success) {
                Logger.log(ABTestListener.class, "A/B Tests handled; success=%b", Boolean.valueOf(success));
            }
        };
    }

    @NotNull
    public final ABTestManager build() {
        ABTestManager.Companion companion = ABTestManager.Companion;
        Context context = this.context;
        IAnalyticsManager iAnalyticsManager = this.analyticsManager;
        if (iAnalyticsManager == null) {
            throw new IllegalStateException("lateinit property analyticsManager has not been initialized");
        }
        RemoteConfig remoteConfig = this.remoteConfig;
        if (remoteConfig != null) {
            return new ABTestManager(context, iAnalyticsManager, remoteConfig, this.listener);
        }
        throw new IllegalStateException("lateinit property remoteConfig has not been initialized");
    }

    @NotNull
    public final ABTestManagerBuilder withAnalyticsManager(@NotNull IAnalyticsManager manager) {
        this.analyticsManager = manager;
        return this;
    }

    @NotNull
    public final ABTestManagerBuilder withListener(@NotNull ABTestListener listener) {
        this.listener = listener;
        return this;
    }

    @NotNull
    public final ABTestManagerBuilder withRemoteConfig(@NotNull RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
        return this;
    }
}
