/*
 * Stand-in for the AppLovin MAX SDK (no registry serves it): the SDK instance, its settings and
 * event service, and initialization. Initialization needs an SDK key and reports back on the main
 * thread; a selective initialization (setAdUnitIds) limits the ad units that may load afterwards.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public final class AppLovinSdk {
    public static final String VERSION = "13.0.0-standin";

    private static AppLovinSdk instance;

    private final Context context;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinEventService eventService = new AppLovinEventService();
    private volatile boolean initialized;
    private volatile List<String> adUnitIds;

    private AppLovinSdk(Context context) {
        this.context = context.getApplicationContext();
    }

    /** One instance per application. */
    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) instance = new AppLovinSdk(context);
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinEventService getEventService() {
        return eventService;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        if (configuration.sdkKey.trim().isEmpty()) throw new IllegalArgumentException("no SDK key");
        new Handler(Looper.getMainLooper()).post(() -> {
            adUnitIds = configuration.adUnitIds;
            initialized = true;
            listener.onSdkInitialized(new AppLovinSdkConfiguration());
        });
    }

    /** Whether an ad unit may load: the SDK has initialized, for this unit when the initialization was selective. */
    public static synchronized boolean serves(String adUnitId) {
        AppLovinSdk sdk = instance;
        return sdk != null && sdk.initialized && (sdk.adUnitIds == null || sdk.adUnitIds.contains(adUnitId));
    }

    /** The application context the SDK was created with, for views built without one. */
    public static synchronized Context context() {
        if (instance == null) throw new IllegalStateException("AppLovinSdk.getInstance was not called");
        return instance.context;
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
