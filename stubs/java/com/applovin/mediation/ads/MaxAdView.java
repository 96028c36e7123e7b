/*
 * Stand-in for the AppLovin MAX SDK (no registry serves it): the banner view. loadAd reports
 * onAdRequestStarted, runs the stand-in's auction (see MaxAd) and, on a fill, shows the creative as
 * its child view (a label with the network's name), then reports onAdLoaded, onAdDisplayed and
 * onAdRevenuePaid on the main thread; otherwise onAdLoadFailed. While auto-refresh runs, a new load
 * follows each settled one after "ad_refresh_seconds" (30 by default). An adaptive view sizes its
 * creative to the configured or "adaptive_banner_width" width. The view's state lives in its
 * MaxAdViewImpl, whose extra parameters also carry the last impression's "viewability_flags"
 * (1 when the view was shown).
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private final MaxAdViewImpl impl;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::loadAd;

    public MaxAdView(String adUnitId, MaxAdFormat format, Context context) {
        this(adUnitId, format, null, context);
    }

    public MaxAdView(String adUnitId, MaxAdFormat format, MaxAdViewConfiguration configuration) {
        this(adUnitId, format, configuration, AppLovinSdk.context());
    }

    private MaxAdView(String adUnitId, MaxAdFormat format, MaxAdViewConfiguration configuration, Context context) {
        super(context);
        impl = new MaxAdViewImpl(adUnitId, format, configuration);
    }

    public String getPlacement() {
        return impl.placement;
    }

    public void setPlacement(String placement) {
        impl.placement = placement;
    }

    public void setListener(MaxAdViewAdListener listener) {
        impl.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        impl.revenueListener = revenueListener;
    }

    public void setRequestListener(MaxAdRequestListener requestListener) {
        impl.requestListener = requestListener;
    }

    public void setExtraParameter(String key, String value) {
        impl.extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        impl.localExtraParameters.put(key, value);
    }

    public void loadAd() {
        main.removeCallbacks(refresh);
        main.post(() -> {
            if (impl.destroyed) return;
            MaxAdRequestListener request = impl.requestListener;
            if (request != null) request.onAdRequestStarted(impl.adUnitId);
            // The auction runs synchronously inside this main-thread task, so a load settles
            // within the same posted message, whereas AppLovin's SDK requests its networks in the
            // background and answers later.
            Object result = MaxAd.auction(impl.adUnitId, impl.format, impl.extraParameters, impl.placement, creativeSize());
            MaxAdViewAdListener listener = impl.listener;
            if (result instanceof MaxAd) {
                MaxAd ad = (MaxAd) result;
                TextView creative = new TextView(getContext());
                creative.setText(ad.getNetworkName());
                creative.setContentDescription(ad.getCreativeId());
                creative.setGravity(Gravity.CENTER);
                creative.setTextColor(Color.WHITE);
                creative.setBackgroundColor(Color.DKGRAY);
                if (impl.creative != null) removeView(impl.creative);
                impl.creative = creative;
                // The creative is only a label with the network's name, not an ad rendered by a
                // network.
                addView(creative, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                if (listener != null) {
                    listener.onAdLoaded(ad);
                    // onAdDisplayed is reported for every banner fill here, while AppLovin
                    // reserves that callback for full-screen ads and does not call it for banners.
                    listener.onAdDisplayed(ad);
                }
                impl.extraParameters.put("viewability_flags", isShown() ? 1 : 0);
                MaxAdRevenueListener revenue = impl.revenueListener;
                if (revenue != null) revenue.onAdRevenuePaid(ad);
            } else if (listener != null) {
                listener.onAdLoadFailed(impl.adUnitId, (MaxError) result);
            }
            if (impl.autoRefresh) main.postDelayed(refresh, refreshSeconds() * 1000L);
        });
    }

    private AppLovinSdkUtils.Size creativeSize() {
        AppLovinSdkUtils.Size size = impl.format.getSize();
        if (impl.configuration == null) return size;
        Object width = impl.localExtraParameters.get("adaptive_banner_width");
        int widthDp = width instanceof Integer ? (Integer) width : impl.configuration.getAdaptiveWidth();
        return new AppLovinSdkUtils.Size(widthDp > 0 ? widthDp : impl.format.getAdaptiveSize(getContext()).getWidth(), size.getHeight());
    }

    private long refreshSeconds() {
        Object seconds = impl.extraParameters.get("ad_refresh_seconds");
        try {
            return seconds == null ? 30L : Long.parseLong(seconds.toString());
        } catch (NumberFormatException e) {
            return 30L;
        }
    }

    public void startAutoRefresh() {
        if (impl.autoRefresh) return;
        impl.autoRefresh = true;
        if (impl.creative != null) main.postDelayed(refresh, refreshSeconds() * 1000L);
    }

    public void stopAutoRefresh() {
        impl.autoRefresh = false;
        main.removeCallbacks(refresh);
    }

    public void destroy() {
        stopAutoRefresh();
        impl.destroyed = true;
        impl.listener = null;
        impl.revenueListener = null;
        impl.requestListener = null;
        removeAllViews();
    }

    /** The view's state. */
    static final class MaxAdViewImpl {
        final String adUnitId;
        final MaxAdFormat format;
        final MaxAdViewConfiguration configuration;
        final Map<String, Object> extraParameters = new HashMap<>();
        final Map<String, Object> localExtraParameters = new HashMap<>();
        volatile String placement;
        volatile MaxAdViewAdListener listener;
        volatile MaxAdRevenueListener revenueListener;
        volatile MaxAdRequestListener requestListener;
        volatile TextView creative;
        volatile boolean autoRefresh = true;
        volatile boolean destroyed;

        MaxAdViewImpl(String adUnitId, MaxAdFormat format, MaxAdViewConfiguration configuration) {
            this.adUnitId = adUnitId;
            this.format = format;
            this.configuration = configuration;
        }
    }
}
