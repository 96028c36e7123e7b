/*
 * Wraps a WildRewardedAd as a REWARDED full-screen adapter. The constructor makes the adapter the
 * ad's listener, and loading, showing and the readiness check are all passed straight to the
 * wrapped ad.
 */
package adsmanager.core.mediation.wildMediation;

import adsmanager.core.api.AdType;
import adsmanager.core.configuration.AdUnitConfig;
import adsmanager.core.configuration.WildAdUnitConfig;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;

public final class WildRewardedAdapter extends WildFullScreenAdAdapter {
    @NotNull
    private final WildRewardedAd ad;

    @NotNull
    private final Activity activity;

    public WildRewardedAdapter(@NotNull AdUnitConfig config,
                               @NotNull WildAdUnitConfig settings,
                               @NotNull WildRewardedAd ad,
                               @NotNull Activity activity) {
        super(config, AdType.REWARDED, settings);
        this.ad = ad;
        this.activity = activity;
        // Because this runs in the constructor, the adapter receives the ad's callbacks before any
        // load can start.
        ad.setListener(this);
    }

    @Override
    public void loadInternal() {
        ad.loadAd();
    }

    @Override
    public void showInternal(@NotNull String eventName, @NotNull Activity activity) {
        // Shows with the activity passed in here, not the one stored at construction.
        ad.showAd(eventName, activity);
    }

    @Override
    public boolean isReady() {
        return ad.isLoaded();
    }

}
