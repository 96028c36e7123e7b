/*
 * Connects one WildInterstitialAd to the WildFullScreenAdAdapter base as an INTERSTITIAL ad,
 * passing readiness, loading and showing through to the ad.
 */
package adsmanager.core.mediation.wildMediation;

import adsmanager.core.api.AdType;
import adsmanager.core.configuration.AdUnitConfig;
import adsmanager.core.configuration.WildAdUnitConfig;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;

public final class WildInterstitialAdapter extends WildFullScreenAdAdapter {
    @NotNull
    private final WildInterstitialAd ad;
    @NotNull
    private final Activity activity;

    public WildInterstitialAdapter(
            @NotNull AdUnitConfig adUnitConfig,
            @NotNull WildAdUnitConfig wildConfig,
            @NotNull WildInterstitialAd ad,
            @NotNull Activity activity
    ) {
        super(adUnitConfig, AdType.INTERSTITIAL, wildConfig);
        this.ad = ad;
        this.activity = activity;
        // Registering here makes this adapter receive the ad's display, click and close callbacks.
        this.ad.setListener(this);
    }


    @Override
    public boolean isReady() {
        // Ready means the ad's loaded flag, which clearAd resets to false when the ad closes.
        return this.ad.isLoaded();
    }

    @Override
    public void loadInternal() {
        this.ad.loadAd();
    }

    @Override
    public void showInternal(@NotNull String placementId,@NotNull Activity activity) {
        // Uses the activity passed with each call, not the one stored at construction.
        this.ad.showAd(placementId,activity);
    }
}
