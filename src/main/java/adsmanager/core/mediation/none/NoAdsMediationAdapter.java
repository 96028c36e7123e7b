/*
 * Serves as the mediation adapter for MediationId.NONE, where no ad network is available.
 * Initialization completes immediately. Single-unit factories fail with AdError.IncompatibleConfig
 * whatever the unit id, list factories return empty lists and the banner factory returns null.
 */
package adsmanager.core.mediation.none;

import adsmanager.core.api.AdError;
import adsmanager.core.configuration.MediationId;
import adsmanager.core.mediation.IWildBannerAd;
import adsmanager.core.mediation.IWildFullScreenAd;
import adsmanager.core.mediation.IWildMediationAdapter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Mediation adapter used when no mediation is configured. It has no ad units:
 * the single-ad factories throw {@link AdError.IncompatibleConfig}, the list
 * factories return empty lists and no banner is created.
 */
public final class NoAdsMediationAdapter implements IWildMediationAdapter {

    @Override
    @NotNull
    public MediationId getId() {
        return MediationId.NONE;
    }

    @Override
    @NotNull
    public String getVersion() {
        return "";
    }

    @Nullable
    @Override
    public Object initialize(@NotNull Continuation<? super Unit> continuation) {
        // Returns Unit.INSTANCE straight away without using the continuation, so there is nothing
        // to wait for before the factories are called.
        return Unit.INSTANCE;
    }

    @NotNull
    @Override
    public IWildFullScreenAd createInterstitialAd(@NotNull String adUnitId) throws AdError.IncompatibleConfig {
        throw new AdError.IncompatibleConfig("mediation NONE has no ad units");
    }

    @NotNull
    @Override
    public List<IWildFullScreenAd> createInterstitialAds() {
        // A new ArrayList is made on every call, so a caller that adds to the result does not
        // affect later callers; createRewardedAds behaves the same way.
        return new ArrayList<>();
    }

    @NotNull
    @Override
    public IWildFullScreenAd createRewardedAd(@NotNull String adUnitId) throws AdError.IncompatibleConfig {
        throw new AdError.IncompatibleConfig("mediation NONE has no ad units");
    }

    @NotNull
    @Override
    public List<IWildFullScreenAd> createRewardedAds() {
        return new ArrayList<>();
    }

    @Nullable
    @Override
    public IWildBannerAd createBannerAd() {
        return null;
    }
}
