/*
 * Declares the ad-quality monitoring contract. It covers setting the identity, a signal before
 * mediation starts, hooks that watch full-screen ads and banners along with their opportunity data
 * and optional ad objects, and recording a close by ad unit id. As an IConfigObserver it also
 * receives configuration changes.
 */
package adsmanager.core.adquality;

import adsmanager.core.analytics.AdOpportunityParams;
import adsmanager.core.analytics.BannerViewOpportunity;
import adsmanager.core.configuration.IConfigObserver;
import adsmanager.core.mediation.WildAdInfo;

import android.app.Activity;
import android.view.View;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IAdQualityMonitor extends IConfigObserver {
    void setIdentity(@NotNull String projectId, @NotNull String environment);

    void onMediationStarting();

    void monitorFullScreenAd(@NotNull WildAdInfo info, @NotNull AdOpportunityParams opportunity, @Nullable Activity activity, @Nullable Object adObject);

    void monitorBanner(@NotNull WildAdInfo info, @NotNull BannerViewOpportunity opportunity, @NotNull View view, @Nullable Object adObject);

    void recordAdClosed(@NotNull String adUnitId, @Nullable View view);
}
