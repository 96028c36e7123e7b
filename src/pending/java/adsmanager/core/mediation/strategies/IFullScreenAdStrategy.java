package adsmanager.core.mediation.strategies;

import adsmanager.core.analytics.AdOpportunityParams;
import adsmanager.core.configuration.WildAdsConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tennis.core.Function0;
import tennis.core.Function1;
import tennis.core.Function2;

/**
 * Callers run evaluateStrategy to choose an ad and record state and revenue, then show.
 * onAdDisplayed gets an error or null.
 */
public interface IFullScreenAdStrategy {
    void evaluateStrategy(@NotNull AdOpportunityParams adOpportunityParams);

    @NotNull
    AdStrategy getNAME();

    double getRevenue();

    boolean isSuccessfulState();

    void onConfigurationChanged(@NotNull WildAdsConfig wildAdsConfig);

    void show(@NotNull Function0 determineActivity, @NotNull AdOpportunityParams adOpportunityParams, @Nullable Function1 onAdRewarded, @Nullable Function1 onAdClosed, @NotNull Function2 onAdDisplayed);
}
