/*
 * Implements IAdQualityMonitor with methods that all do nothing, including the configuration
 * callback inherited from IConfigObserver. The private constructor leaves INSTANCE as the only
 * object, so it can be passed wherever a monitor is required but no monitoring should happen, and
 * callers need no null checks.
 */
package adsmanager.core.adquality;

import adsmanager.core.analytics.AdOpportunityParams;
import adsmanager.core.analytics.BannerViewOpportunity;
import adsmanager.core.configuration.WildAdsConfig;
import adsmanager.core.mediation.WildAdInfo;

import android.app.Activity;
import android.view.View;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NoOpAdQualityMonitor implements IAdQualityMonitor {
    @NotNull
    public static final NoOpAdQualityMonitor INSTANCE = new NoOpAdQualityMonitor();

    private NoOpAdQualityMonitor() {
    }

    public void setIdentity(@NotNull String projectId, @NotNull String environment) {
    }

    public void onConfigurationChanged(@NotNull WildAdsConfig config) {
    }

    public void onMediationStarting() {
    }

    public void monitorFullScreenAd(@NotNull WildAdInfo info, @NotNull AdOpportunityParams opportunity, @Nullable Activity activity, @Nullable Object adObject) {
    }

    public void monitorBanner(@NotNull WildAdInfo info, @NotNull BannerViewOpportunity opportunity, @NotNull View view, @Nullable Object adObject) {
    }

    public void recordAdClosed(@NotNull String adUnitId, @Nullable View view) {
    }
}
