/*
 * Declares a bid ceiling calculator for each ad type that also observes configuration changes.
 * Callers feed it paid and cached eCPM values and the resolved mediation, then ask for a ceiling
 * by ad type and placement, or for parameters by placement id; both results may be null.
 */
package adsmanager.core.internal;

import adsmanager.core.analytics.BidCeilingParams;
import adsmanager.core.api.AdType;
import adsmanager.core.configuration.IConfigObserver;
import adsmanager.core.configuration.MediationId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IBidCeilingCalculator extends IConfigObserver {

    public abstract void recordLatestECPMPaid(@NotNull AdType adType, double ecpm);

    public abstract void recordCeilingEcpmCached(@NotNull AdType adType, double ecpm);

    public abstract @Nullable BidCeilingParams getParams(@NotNull String placementId);

    public abstract @Nullable Double calculateBidCeiling(@NotNull AdType adType, @NotNull String placementId);

    public abstract void onMediationResolved(@NotNull MediationId mediationId);
}
