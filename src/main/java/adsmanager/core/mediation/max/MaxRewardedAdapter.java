/*
 * Wraps a `MaxRewardedAd` as a rewarded full-screen adapter. The superclass supplies the shared
 * load, show, reporting and bid logic, and this class routes each of those steps to the one ad
 * object it holds. The constructor registers this adapter as the ad's listeners before anything
 * else can run. Later load, floor and ceiling calls are turned into extra or local extra
 * parameters on that ad. `replaceAdObject` re-runs the same listener wiring.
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
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MaxRewardedAdapter extends MaxFullScreenAdAdapter {
    @NotNull
    private final AdUnitConfig adUnitConfig;
    @NotNull
    private final MaxRewardedAd ad;
    @NotNull
    private final Activity activity;
    @NotNull
    private final MaxBidCeilingParameter bidCeilingParameter;

    public MaxRewardedAdapter(@NotNull AdUnitConfig adUnitConfig, @NotNull MaxRewardedAd ad, @NotNull Activity activity, @Nullable ApsController apsController, @NotNull ImpressionTriggerConfig triggerConfig, @NotNull DelayedRunner delayedRunner, boolean disableOnImpression, boolean enableAdValueCache, boolean reporterRequiresPrecision, @NotNull List<? extends IMaxExternalMediationReporter> reporters, @Nullable ICreativeGuard creativeGuard) {
        super(adUnitConfig, AdType.REWARDED, apsController, triggerConfig, delayedRunner, disableOnImpression, enableAdValueCache, reporterRequiresPrecision, reporters, creativeGuard);
        this.adUnitConfig = adUnitConfig;
        this.ad = ad;
        this.activity = activity;
        this.bidCeilingParameter = new MaxBidCeilingParameter();
        // Listeners must be registered before any retry setting or load, so that no callback from
        // the ad is missed.
        attach();
        if (getAdUnitConfig().getDisableMaxAutoRetries()) {
            disableAutoRetries();
        }
    }

    private static final Unit loadInternal$lambda$1(MaxRewardedAdapter maxRewardedAdapter) {
        maxRewardedAdapter.ad.loadAd();
        return Unit.INSTANCE;
    }

    @NotNull
    public final Activity getActivity() {
        return this.activity;
    }

    @NotNull
    public final MaxRewardedAd getAd() {
        return this.ad;
    }

    @Override
    @NotNull
    public AdUnitConfig getAdUnitConfig() {
        return this.adUnitConfig;
    }

    @Override
    public boolean isSdkAdReady() {
        // Needs both the SDK's own ready flag and a non-null `getAdInfo()` from the superclass, so
        // this stays false until loaded ad info has been recorded. `maxHoldsAd` checks only the
        // SDK flag.
        return this.ad.isReady() && getAdInfo() != null;
    }

    @Override
    public void loadInternal() {
        // The superclass decides when each callback runs. The first forwards each pre-bid
        // key/value pair to `setLocalExtraParameter`, and the second starts the SDK load.
        loadWithApsPreBid((key, value) -> loadInternal$lambda$0(this, key, value), () -> loadInternal$lambda$1(this));
    }

    @Override
    public void showInternal(@NotNull String adUnitId, @NotNull Activity activity) {
        this.ad.showAd(adUnitId, activity);
    }

    @Override
    public void pushStopRetries() {
        // Writes the SDK's `disable_auto_retries` extra parameter as the string `"true"`.
        this.ad.setExtraParameter("disable_auto_retries", "true");
    }

    @Override
    public void pushBidFloor(@Nullable String value) {
        // `setBidFloor` writes the same extra parameter key, so the most recent call of either
        // method decides the value sent.
        this.ad.setExtraParameter("jC7Fp", value);
    }

    @Override
    public void reportRequest(@NotNull IMaxExternalMediationReporter reporter, @Nullable Double cpm) {
        reporter.onRewardedRequest(this.ad, getAdUnitConfig().getAdUnitId(), cpm);
    }

    @Override
    public void reportLoaded(@NotNull IMaxExternalMediationReporter reporter, @NotNull MaxAd ad) {
        reporter.onRewardedLoaded(this.ad, getAdUnitConfig().getAdUnitId(), ad);
    }

    @Override
    public void reportFailed(@NotNull IMaxExternalMediationReporter reporter, @NotNull MaxError error) {
        reporter.onRewardedFailed(this.ad, getAdUnitConfig().getAdUnitId(), error);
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
    public void replaceAdObject() {
        // Re-registers the listeners on the same `ad` instance. The field is final, so no new ad
        // object is created here.
        attach();
    }

    @Override
    public void setBidFloor(double pushedFloor, double baseUsd) {
        super.setBidFloor(pushedFloor, baseUsd);
        // The parameter value is computed from `baseUsd`, not from `pushedFloor`. Auto retries are
        // then switched off after every floor change.
        this.ad.setExtraParameter("jC7Fp", MaxMediationAdapter.Companion.floorParameterValue(baseUsd));
        disableAutoRetries();
    }

    /**
     * Registers this adapter as the ad listener, the revenue listener and, only when
     * `getObserveExpiredAdReload()` is true, the expiration listener.
     */
    private final void attach() {
        this.ad.setListener(this);
        this.ad.setRevenueListener(this);
        if (getObserveExpiredAdReload()) {
            this.ad.setExpirationListener(this);
        }
        // `watchBeforeFirstLoad` receives a callback that installs the listener it is given on the
        // ad. That listener then replaces the one set a few lines above.
        watchBeforeFirstLoad(this.ad, MaxRewardedAdListener.class, listener -> attach$lambda$0(this, listener));
    }

    private static final Unit attach$lambda$0(MaxRewardedAdapter maxRewardedAdapter, MaxRewardedAdListener it) {
        maxRewardedAdapter.ad.setListener(it);
        return Unit.INSTANCE;
    }

    private static final Unit loadInternal$lambda$0(MaxRewardedAdapter maxRewardedAdapter, String key, Object value) {
        maxRewardedAdapter.ad.setLocalExtraParameter(key, value);
        return Unit.INSTANCE;
    }

    @Override
    public void setBidCeiling(@Nullable Double bidCeiling) {
        // `bidCeilingParameter` decides the parameter name and value, including for a null
        // ceiling, and this callback only writes them onto the ad.
        this.bidCeilingParameter.push(bidCeiling, (name, value) -> setBidCeiling$lambda$0(this, name, value));
    }

    private static final Unit setBidCeiling$lambda$0(MaxRewardedAdapter maxRewardedAdapter, String name, String value) {
        maxRewardedAdapter.ad.setExtraParameter(name, value);
        return Unit.INSTANCE;
    }

    // Arguments whose bit is set in the mask fall back to their default values.
    public MaxRewardedAdapter(AdUnitConfig adUnitConfig, MaxRewardedAd maxRewardedAd, Activity activity, ApsController apsController, ImpressionTriggerConfig impressionTriggerConfig, DelayedRunner delayedRunner, boolean z, boolean z2, boolean z3, List list, ICreativeGuard iCreativeGuard, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // Bit `1 << n` stands for the parameter at position n. For example, a mask of 520 (8 |
        // 512) makes `apsController` null and `reporters` an empty list.
        // `reporterRequiresPrecision` is the only boolean whose default is true.
        this(adUnitConfig, maxRewardedAd, activity, (i & 8) != 0 ? null : apsController, impressionTriggerConfig, (i & 32) != 0 ? MainThreadDelayedRunner.INSTANCE : delayedRunner, (i & 64) != 0 ? false : z, (i & 128) != 0 ? false : z2, (i & 256) != 0 ? true : z3, (i & 512) != 0 ? CollectionsKt.emptyList() : list, (i & 1024) != 0 ? null : iCreativeGuard);
    }
}
