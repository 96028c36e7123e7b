/*
 * Static entry point that builds one shared RemoteConfig in passive mode with an update interval
 * of 1, analytics taken from AnalyticsWrapper.instance and A/B test initialization disabled. Init
 * has to run before SetData, because SetData uses instance directly.
 */
package com.eldatec.libs.remoteconfig.unity;

import android.content.Context;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.remoteconfig.RemoteConfig;

public class RemoteConfigWrapper {

    public static RemoteConfig instance;

    public static void Init(final Context ctx) {

        if (instance != null) {
            Logger.warn(RemoteConfigWrapper.class, "Already initialized");
            return;
        }

        instance = RemoteConfig.init(ctx)
                .withUpdateInterval(1L)
                .withPassiveMode(true)
                .withAnalyticsManager(AnalyticsWrapper.instance)
                .disableABTestInitialization()
                .build();
    }

    public static void Init(final Context ctx, final boolean isDebug) {
        Init(ctx);
        // Runs even when Init returned early, so calling this again changes the debug flag on the
        // existing instance.
        instance.setDebug(isDebug);
    }

    public static void SetData(final String rawConfigData) {
        try {
            instance.setData(rawConfigData);
        } catch (Exception ex) {
            // Any exception, including a NullPointerException when Init was never called, is
            // logged rather than thrown.
            Logger.warn(RemoteConfigWrapper.class, ex);
        }
    }
}
