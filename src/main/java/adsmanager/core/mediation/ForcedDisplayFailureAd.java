/*
 * Wraps another full-screen ad and forwards every query, load, listener, bid and simulation call
 * to it unchanged. The one exception is show, which never displays anything. Instead, show
 * immediately reports a presentation failure to the listener it is given. Loading and readiness
 * therefore behave like the wrapped ad, so a caller sees a ready ad whose every show attempt
 * fails.
 */
package adsmanager.core.mediation;

import adsmanager.core.api.AdError;
import adsmanager.core.api.AdType;
import adsmanager.core.configuration.AdUnitConfig;
import adsmanager.core.mediation.aps.ApsBidOutcome;
import adsmanager.core.utils.AdResult;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import adsmanager.core.api.AdNetwork;
import adsmanager.core.configuration.MediationId;

import java.util.Collections;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;

public final class ForcedDisplayFailureAd implements IWildFullScreenAd {

    @NotNull
    private final IWildFullScreenAd ad;

    public ForcedDisplayFailureAd(@NotNull IWildFullScreenAd ad) {
        this.ad = ad;
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    @Nullable
    public Object displayedAd() {
        return this.ad.displayedAd();
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    @Nullable
    public WildAdInfo getAdInfo() {
        return this.ad.getAdInfo();
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    @NotNull
    public AdType getAdType() {
        return this.ad.getAdType();
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    @NotNull
    public AdUnitConfig getAdUnitConfig() {
        return this.ad.getAdUnitConfig();
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    public boolean getAutoRetriesDisabled() {
        return this.ad.getAutoRetriesDisabled();
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    public boolean getB2bLoadDisabled() {
        return this.ad.getB2bLoadDisabled();
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    public boolean getCanLoad() {
        return this.ad.getCanLoad();
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    @Nullable
    public Double getCurrentBidFloor() {
        return this.ad.getCurrentBidFloor();
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    @Nullable
    public ApsBidOutcome getLastApsBidOutcome() {
        return this.ad.getLastApsBidOutcome();
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    @Nullable
    public String getLastCreativeAnalysis() {
        return this.ad.getLastCreativeAnalysis();
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    @Nullable
    public CreativeBlock getLastCreativeBlock() {
        return this.ad.getLastCreativeBlock();
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    @Nullable
    public AdError getLastLoadError() {
        return this.ad.getLastLoadError();
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    public double getRevenue() {
        return this.ad.getRevenue();
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    public boolean isBeingShown() {
        return this.ad.isBeingShown();
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    public boolean isLoading() {
        return this.ad.isLoading();
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    public boolean isOnScreen() {
        return this.ad.isOnScreen();
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    public boolean isReady() {
        return this.ad.isReady();
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    @Nullable
    public Object load(@NotNull Continuation<? super AdResult<WildAdInfo>> continuation) {
        // Loading still runs on the wrapped ad, so isReady and getAdInfo can report a loaded ad
        // that this wrapper will never display.
        return this.ad.load(continuation);
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    public void removeListener() {
        this.ad.removeListener();
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    public void setBeingShown(boolean beingShown) {
        // Forwarded as-is. Because show never reaches the wrapped ad, only callers change this
        // flag.
        this.ad.setBeingShown(beingShown);
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    public void setBidCeiling(@Nullable Double maxCpm) {
        this.ad.setBidCeiling(maxCpm);
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    public void setBidFloor(double floorCpm, double councilFloor) {
        this.ad.setBidFloor(floorCpm, councilFloor);
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    public void setListener(@NotNull IWildFullScreenAdListener listener) {
        // Stored on the wrapped ad. show reports its failure to its own listener argument, not to
        // this one.
        this.ad.setListener(listener);
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    public void setProviderBidFloor(@Nullable Double floorCpmUsd) {
        this.ad.setProviderBidFloor(floorCpmUsd);
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    public void show(@NotNull IWildFullScreenAdListener listener, @NotNull String placement, @NotNull Activity activity) {
        WildAdInfo adInfo = this.ad.getAdInfo();
        // If the wrapped ad has no info yet (for example before any load), a minimal WildAdInfo is
        // built that carries only the ad unit id from the config and the ad type.
        if (adInfo == null) {
            adInfo = new WildAdInfo(MediationId.NONE, "", AdNetwork.UNKNOWN, 0.0d, "", this.ad.getAdUnitConfig().getAdUnitId(), Collections.emptyMap(), this.ad.getAdType());
        }
        // The failure is delivered synchronously, before show returns, and always carries the same
        // fixed message.
        listener.onAdDisplayFailed(new AdError.AdPresentationFailed("debug-forced display failure"), adInfo);
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    public boolean simulateCreativeClose(long delayMs, @NotNull Function0<Boolean> onCreativeClose) {
        // Debug hooks are forwarded, so simulated closes and expiries still act on the wrapped ad.
        return this.ad.simulateCreativeClose(delayMs, onCreativeClose);
    }

    @Override // adsmanager.core.mediation.IWildFullScreenAd
    public boolean simulateExpiredReload(boolean reload) {
        return this.ad.simulateExpiredReload(reload);
    }
}
