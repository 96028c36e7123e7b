/*
 * Holds one process-wide remote config instance, built once in passive mode with a one-unit update
 * interval, the shared analytics manager and A/B test initialization disabled. Repeat Init calls
 * only log a warning, and SetData logs any exception instead of throwing.
 */
package com.beltatia.platform_unity.services.remoteconfig;

import android.content.Context;

import com.eldatec.libs.core.Logger;
import com.beltatia.platform.services.remoteconfig.RemoteConfig;
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;

public class RemoteConfigWrapper {
    public static RemoteConfig instance;

    public static void Init(Context context) {
        if (instance != null) {
            Logger.warn(RemoteConfigWrapper.class, "Already initialized");
            return;
        }

        instance = RemoteConfig.init(context)
                .withUpdateInterval(1L)
                .withPassiveMode(true)
                .withAnalyticsManager(AnalyticsWrapper.instance)
                .disableABTestInitialization()
                .build();
    }

    public static void Init(Context context, boolean enableLogging) {
        // The debug flag is still applied on repeat calls, because the early return leaves the
        // existing instance in place.
        Init(context);
        instance.setDebug(enableLogging);
    }

    public static void SetData(String data) {
        try {
            // If Init was never called, instance is null and the resulting exception is caught and
            // logged here.
            instance.setData(data);
        } catch (Exception ex) {
            Logger.warn(RemoteConfigWrapper.class, ex);
        }
    }
}
