/*
 * Callback contract for passing AppLovin MAX full-screen ad events to an outside reporter. For
 * interstitial and rewarded ads there are request, loaded and failed events, each carrying the MAX
 * ad object and its ad unit id. Click and impression events are shared between both formats and
 * take only the loaded MaxAd.
 */
package adsmanager.core.mediation.max;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IMaxExternalMediationReporter {
    void onClick(@NotNull MaxAd ad);

    void onImpression(@NotNull MaxAd ad);

    void onInterstitialFailed(@NotNull MaxInterstitialAd ui, @NotNull String adUnitId, @NotNull MaxError error);

    void onInterstitialLoaded(@NotNull MaxInterstitialAd ui, @NotNull String adUnitId, @NotNull MaxAd ad);

    void onInterstitialRequest(@NotNull MaxInterstitialAd ui, @NotNull String adUnitId, @Nullable Double value);

    void onRewardedFailed(@NotNull MaxRewardedAd ui, @NotNull String adUnitId, @NotNull MaxError error);

    void onRewardedLoaded(@NotNull MaxRewardedAd ui, @NotNull String adUnitId, @NotNull MaxAd ad);

    void onRewardedRequest(@NotNull MaxRewardedAd ui, @NotNull String adUnitId, @Nullable Double value);
}
