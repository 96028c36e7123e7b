/*
 * Adapts one MAX interstitial ad object to the shared full-screen adapter base class. The base
 * class drives loading, showing and pricing through the overridden hooks, and each hook acts on
 * the current value of the ad field. replaceAdObject can swap in a new SDK object. When it does,
 * it re-registers listeners and re-applies the retry flag, bid floor and bid ceiling, so the new
 * object matches the old one. Lambdas read adapter.ad when they run, so they always reach the
 * current object.
 */
package adsmanager.core.mediation.max;

import adsmanager.core.api.AdType;
import adsmanager.core.configuration.AdUnitConfig;
import adsmanager.core.configuration.ImpressionTriggerConfig;
import adsmanager.core.internal.DelayedRunner;
import adsmanager.core.internal.MainThreadDelayedRunner;
import adsmanager.core.mediation.ICreativeGuard;
import adsmanager.core.mediation.aps.ApsController;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MaxInterstitialAdapter extends MaxFullScreenAdAdapter {
    private final AdUnitConfig adUnitConfig;
    private final Activity activity;
    /**
     * Volatile because replaceAdObject reassigns it and other hooks read it, so a read after the
     * swap sees the new object.
     */
    private volatile MaxInterstitialAd ad;
    private final MaxBidCeilingParameter bidCeilingParameter;
    /**
     * Kept so that replaceAdObject can push the same ceiling again onto a fresh ad object.
     */
    private Double bidCeiling;

    public final Activity getActivity() {
        return this.activity;
    }

    public final MaxInterstitialAd getAd() {
        return this.ad;
    }

    /**
     * Fields are set before attach() runs, because attach registers this adapter as the ad's
     * listener and reads the ad field.
     */
    public MaxInterstitialAdapter(AdUnitConfig adUnitConfig, MaxInterstitialAd ad, Activity activity, ApsController apsController, ImpressionTriggerConfig impressionTrigger, DelayedRunner runner, boolean mrecMode, boolean mrecBanner, boolean disableMaxAutoRetries, List<? extends IMaxExternalMediationReporter> list, ICreativeGuard creativeGuard) {
        super(adUnitConfig, AdType.INTERSTITIAL, apsController, impressionTrigger, runner, mrecMode, mrecBanner, disableMaxAutoRetries, list, creativeGuard);
        this.adUnitConfig = adUnitConfig;
        this.activity = activity;
        this.ad = ad;
        this.bidCeilingParameter = new MaxBidCeilingParameter();
        attach();
        if (getAdUnitConfig().getDisableMaxAutoRetries()) {
            disableAutoRetries();
        }
    }

    /**
     * Each set bit in mask swaps one argument for its default: 0x8 null APS controller, 0x20
     * main-thread runner, 0x40 and 0x80 false, 0x100 auto retries disabled, 0x200 no reporters,
     * 0x400 no creative guard. For example, mask 0x120 keeps the given APS controller but uses the
     * main-thread runner and disables retries.
     */
    public MaxInterstitialAdapter(AdUnitConfig adUnitConfig, MaxInterstitialAd ad, Activity activity, ApsController apsController, ImpressionTriggerConfig impressionTrigger, DelayedRunner runner, boolean mrecMode, boolean mrecBanner, boolean disableMaxAutoRetries, List list, ICreativeGuard creativeGuard, int mask, DefaultConstructorMarker marker) {
        this(adUnitConfig, ad, activity, (mask & 8) != 0 ? null : apsController, impressionTrigger,
                (mask & 0x20) != 0 ? MainThreadDelayedRunner.INSTANCE : runner, (mask & 0x40) != 0 ? false : mrecMode,
                (mask & 0x80) != 0 ? false : mrecBanner, (mask & 0x100) != 0 ? true : disableMaxAutoRetries,
                (mask & 0x200) != 0 ? CollectionsKt.emptyList() : list, (mask & 0x400) != 0 ? null : creativeGuard);
    }

    /**
     * Registers this adapter for load, revenue and, only when expired-ad reload is observed,
     * expiration events; it then passes watchBeforeFirstLoad a setter that can install another
     * listener on this same ad object.
     */
    private final void attach() {
        MaxInterstitialAd ad = this.ad;
        ad.setListener(this);
        ad.setRevenueListener(this);
        if (getObserveExpiredAdReload()) {
            ad.setExpirationListener(this);
        }
        watchBeforeFirstLoad(ad, MaxAdListener.class, listener -> setAdListener(ad, listener));
    }

    private static final Unit setAdListener(MaxInterstitialAd ad, MaxAdListener listener) {
        ad.setListener(listener);
        return Unit.INSTANCE;
    }

    @Override
    public AdUnitConfig getAdUnitConfig() {
        return this.adUnitConfig;
    }

    @Override
    public void loadInternal() {
        // APS pre-bid values are written as local extras on the ad before loadAd is called, and
        // both steps run through loadWithApsPreBid, which decides when the load happens.
        loadWithApsPreBid((key, value) -> setLocalExtra(this, key, value), () -> loadAd(this));
    }

    private static final Unit loadAd(MaxInterstitialAdapter adapter) {
        adapter.ad.loadAd();
        return Unit.INSTANCE;
    }

    private static final Unit setLocalExtra(MaxInterstitialAdapter adapter, String key, Object value) {
        adapter.ad.setLocalExtraParameter(key, value);
        return Unit.INSTANCE;
    }

    @Override
    public boolean maxHoldsAd() {
        return this.ad.isReady();
    }

    @Override
    public boolean maxIsShowing() {
        return this.ad.isShowing();
    }

    @Override
    public void pushStopRetries() {
        this.ad.setExtraParameter("disable_auto_retries", "true");
    }

    @Override
    public void pushBidFloor(String formattedBidFloor) {
        // Takes an already formatted floor string and sends it unchanged under the same key that
        // setBidFloor and replaceAdObject use.
        this.ad.setExtraParameter("jC7Fp", formattedBidFloor);
    }

    @Override
    public void setBidFloor(double amountUsd, double bidFloorUsd) {
        super.setBidFloor(amountUsd, bidFloorUsd);
        this.ad.setExtraParameter("jC7Fp", MaxMediationAdapter.Companion.floorParameterValue(bidFloorUsd));
        disableAutoRetries();
    }

    @Override
    public void replaceAdObject() {
        // The old object is destroyed before the new one is built with the same unit id and
        // activity; the reapply steps below all target the new object.
        this.ad.destroy();
        this.ad = new MaxInterstitialAd(getAdUnitConfig().getAdUnitId(), this.activity);
        attach();
        if (getAutoRetriesDisabled()) {
            pushStopRetries();
        }
        // Only a floor that is loading at this moment is carried over; with no floor loading, the
        // new object gets no floor parameter.
        Number floor = getCurrentlyLoadingBidFloor();
        if (floor != null) {
            this.ad.setExtraParameter("jC7Fp", MaxMediationAdapter.Companion.floorParameterValue(floor.doubleValue()));
        }
        // Reset comes first, then the stored ceiling is pushed onto the new object through the
        // current ad field.
        this.bidCeilingParameter.reset();
        this.bidCeilingParameter.push(this.bidCeiling, (key, value) -> setExtraAfterReplace(this, key, value));
    }

    private static final Unit setExtraAfterReplace(MaxInterstitialAdapter adapter, String key, String value) {
        adapter.ad.setExtraParameter(key, value);
        return Unit.INSTANCE;
    }

    @Override
    public void setBidCeiling(Double bidCeilingUsd) {
        this.bidCeiling = bidCeilingUsd;
        // The value is stored before it is pushed, so a later replaceAdObject can apply it again.
        this.bidCeilingParameter.push(bidCeilingUsd, (key, value) -> setBidCeilingExtra(this, key, value));
    }

    private static final Unit setBidCeilingExtra(MaxInterstitialAdapter adapter, String key, String value) {
        adapter.ad.setExtraParameter(key, value);
        return Unit.INSTANCE;
    }

    @Override
    public void reportLoaded(IMaxExternalMediationReporter r, MaxAd ad2) {
        // Reporters get the current ad object and the configured unit id along with the loaded
        // MaxAd, so after a replacement they see the new object.
        r.onInterstitialLoaded(this.ad, getAdUnitConfig().getAdUnitId(), ad2);
    }

    @Override
    public void reportFailed(IMaxExternalMediationReporter r, MaxError error) {
        r.onInterstitialFailed(this.ad, getAdUnitConfig().getAdUnitId(), error);
    }

    @Override
    public void reportRequest(IMaxExternalMediationReporter r, Double bidFloorUsd) {
        r.onInterstitialRequest(this.ad, getAdUnitConfig().getAdUnitId(), bidFloorUsd);
    }

    @Override
    public void showInternal(String placement, Activity hostActivity) {
        // Shows on the supplied host activity, which may differ from the activity the ad object
        // was built with.
        this.ad.showAd(placement, hostActivity);
    }

    @Override
    public boolean isSdkAdReady() {
        return this.ad.isReady();
    }
}
