/*
 * Adapts one WildBannerAd to the IWildBannerAd interface and forwards its callbacks to an optional
 * IWildBannerAdListener. The constructor creates the banner and registers this adapter as its
 * listener, so events flow from banner to adapter to outside listener, and each forward is dropped
 * while no listener is set. Auto-refresh is tracked in an AtomicBoolean: the first
 * startAutoRefresh triggers a plain load, and later calls restart the banner's refresh coroutine.
 * cleanup and destroy both stop refresh and clear the banner, and cleanup also drops the listener.
 */
package adsmanager.core.mediation.wildMediation;

import adsmanager.core.api.AdError;
import adsmanager.core.api.BannerDimensions;
import adsmanager.core.configuration.WildAdUnitConfig;
import adsmanager.core.mediation.IWildBannerAd;
import adsmanager.core.mediation.IWildBannerAdListener;
import adsmanager.core.mediation.WildAdInfo;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlinx.coroutines.CoroutineScope;

public final class WildBannerAdapter implements IWildBannerAd {
    @NotNull
    private final String adUnitId;
    @NotNull
    private WildAdUnitConfig config;
    @NotNull
    private final Activity activity;
    @NotNull
    private final CoroutineScope scope;
    /**
     * Stays null until the first onAdLoaded; volatile so a write there is visible to readers on
     * other threads.
     */
    @Nullable
    private volatile BannerDimensions creativeSize;
    @Nullable
    private IWildBannerAdListener listener;
    /**
     * Records whether refresh was requested; the banner's own job and scope do the actual work.
     */
    @NotNull
    private final AtomicBoolean autoRefreshActive;
    @NotNull
    private final WildBannerAd bannerAd;
    /**
     * Set by the first startAutoRefresh so that only that call performs the initial load.
     */
    private boolean isInitialLoadCalled;

    public WildBannerAdapter(
            @NotNull String adUnitId,
            @NotNull WildAdUnitConfig config,
            @NotNull Activity activity,
            @NotNull CoroutineScope scope
    ) {
        this.adUnitId = adUnitId;
        this.config = config;
        this.activity = activity;
        this.scope = scope;
        this.autoRefreshActive = new AtomicBoolean(false);
        // Built last, after config and activity are assigned, because createBannerAd reads both.
        this.bannerAd = this.createBannerAd();
    }

    private WildBannerAd createBannerAd() {
        WildBannerAd ad = new WildBannerAd(this.config, this.activity);
        ad.setListener(this);
        return ad;
    }

    public final void cleanup() {
        this.stopAutoRefresh();
        bannerAd.clearAd();
        this.listener = null;
    }

    @Override
    public void destroy() {
       // Unlike cleanup, this keeps the listener. Refresh is stopped before the view is cleared.
       this.stopAutoRefresh();
       bannerAd.clearAd();
    }

    @Override
    @NotNull
    public String getAdUnitId() {
        return this.adUnitId;
    }

    @NotNull
    public final AtomicBoolean getAutoRefreshActive$core_release() {
        return this.autoRefreshActive;
    }

    @NotNull
    public final WildAdUnitConfig getConfig() {
        return this.config;
    }

    @Override
    @Nullable
    public BannerDimensions getCreativeSize() {
        return this.creativeSize;
    }

    @NotNull
    public final CoroutineScope getScope() {
        return this.scope;
    }

    @Override
    @NotNull
    public FrameLayout getView() {
        // Returns the banner's container, whose contents change as the banner is rebuilt or
        // cleared.
        return this.bannerAd.getBannerView();
    }

    @Override
    public boolean isAutoRefreshActive() {
        return this.autoRefreshActive.get();
    }


    @Override
    public void load() {
        // Loads without touching autoRefreshActive or isInitialLoadCalled, so a later first
        // startAutoRefresh still runs its own load.
        this.bannerAd.load();
    }
    public final void onAdClicked(@NotNull WildAdInfo adInfo) {
        if (this.listener != null) {
            this.listener.onAdClicked(adInfo);
        }


    }

    public final void onAdDisplayFailed(
            @NotNull WildAdInfo adInfo,
            @NotNull AdError e
    ) {


        if (this.listener != null) {
            this.listener.onAdDisplayFailed(e, adInfo);
        }

    }

    public final void onAdDisplayed(@NotNull WildAdInfo info) {
        if (this.listener != null) {
            // The second argument is always false here.
            this.listener.onAdDisplayed(info, false);
        }

    }

    public final void onAdLoadFailed(@NotNull AdError e) {
        if (this.listener != null) {
            this.listener.onAdLoadFailed(e);

        }

    }

    public final void onAdLoaded(@NotNull WildAdInfo info) {
        // The size is a fixed 320 by 50 dp, whatever creative loaded, paired with the density from
        // the activity's display metrics.
        this.creativeSize = BannerDimensions.Companion.ofDp(
                320.0D,
                50.0D,
                this.activity.getResources().getDisplayMetrics().density
        );
        if (this.listener != null) {
            this.listener.onAdLoaded(info);

        }

    }

    @Override
    public void removeListener() {
        this.listener = null;
    }

    public final void setConfig(@NotNull WildAdUnitConfig config) {

        this.config = config;
    }

    @Override
    public void setListener(@NotNull IWildBannerAdListener listener) {

        this.listener = listener;
    }

    @Override
    public void startAutoRefresh() {
        // The flag is set first, so isAutoRefreshActive reads true even while the initial load
        // runs.
        this.autoRefreshActive.set(true);
        if (!this.isInitialLoadCalled) {

            // The first call only loads and does not call resumeAutoRefresh itself.
            this.bannerAd.load();
            this.isInitialLoadCalled = true;
        } else {
            this.bannerAd.resumeAutoRefresh();
        }

    }

    @Override
    public void stopAutoRefresh() {
        // Cancels the banner's job and scope; because isInitialLoadCalled stays true, a later
        // startAutoRefresh builds fresh ones instead of loading.
        this.bannerAd.pauseAutoRefresh();
        this.autoRefreshActive.set(false);
    }

}
