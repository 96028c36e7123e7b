package adsmanager.core.mediation.strategies;

import adsmanager.core.analytics.AdOpportunityParams;
import adsmanager.core.configuration.WildAdsConfig;

import org.jetbrains.annotations.NotNull;

/**
 * Callers run evaluateStrategy to choose the ads and record state and revenue on the opportunity;
 * the decision's plan is then shown by the caller.
 */
public interface IFullScreenAdStrategy {
    @NotNull
    StrategyDecision evaluateStrategy(@NotNull AdOpportunityParams adOpportunityParams);

    @NotNull
    AdStrategy getNAME();

    void onConfigurationChanged(@NotNull WildAdsConfig wildAdsConfig);
}
