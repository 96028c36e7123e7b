package com.eldatec.libs.analytics.unity;

import android.app.Activity;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.gdpr.GDPRHelper;

/**
 * The game's bridge to the libraries' analytics: Init builds the AnalyticsManager, with Topaz, that the other bridges
 * (notifications, remote config, billing) read from instance, and the consent holder whose grant it reports.
 */
public class AnalyticsWrapper {

    public static AnalyticsManager instance;
    public static GDPRHelper gdprHelper;

    public static void Init(final Activity activity, final boolean isDebug) {
        // Repeated calls keep the first instance; later calls only log a warning.
        if (instance != null) {
            Logger.warn(AnalyticsWrapper.class, "Already initialized");
            return;
        }

        if (isDebug) {
            Logger.setEnabled(true);
        }

        gdprHelper = new GDPRHelper(activity);
        instance = AnalyticsManager.init(activity, gdprHelper)
                .withTopaz(true)
                .withDebug(isDebug)
                .finishInit();
    }
}
