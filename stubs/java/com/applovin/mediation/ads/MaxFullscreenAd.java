/*
 * Stand-in for the AppLovin MAX SDK (no registry serves it): what its interstitial and rewarded ads
 * share. loadAd runs the stand-in's auction (see MaxAd) and reports onAdLoaded or onAdLoadFailed on
 * the main thread. showAd shows a loaded ad and reports, in order, onAdDisplayed, onAdRevenuePaid, the
 * reward (rewarded ads) and onAdHidden when the ad closes at once; with no ad ready or a finishing
 * activity it reports onAdDisplayFailed. A shown ad is used up.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdExpirationListener;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

public abstract class MaxFullscreenAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private volatile MaxAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private volatile MaxAd loaded;
    private volatile boolean showing;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    void listen(MaxAdListener listener) {
        this.listener = listener;
    }

    /** Runs after onAdRevenuePaid while the ad is shown; rewarded ads grant their reward here. */
    void onShown(MaxAdListener listener, MaxAd ad) {
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    /** The stand-in's ads do not expire, so this listener is never called. */
    public void setExpirationListener(MaxAdExpirationListener expirationListener) {
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public void loadAd() {
        main.post(() -> {
            Object result = MaxAd.auction(adUnitId, format, extraParameters, null, null);
            MaxAdListener current = listener;
            if (result instanceof MaxAd) {
                loaded = (MaxAd) result;
                if (current != null) current.onAdLoaded(loaded);
            } else if (current != null) {
                current.onAdLoadFailed(adUnitId, (MaxError) result);
            }
        });
    }

    public void showAd(String placement, Activity activity) {
        MaxAd ad = loaded;
        main.post(() -> {
            MaxAdListener current = listener;
            if (current == null) return;
            if (ad == null || showing || activity == null || activity.isFinishing()) {
                String reason = ad == null ? "no ad is ready" : showing ? "an ad is showing" : "the activity is finishing";
                current.onAdDisplayFailed(ad != null ? ad : MaxAd.unfilled(adUnitId, format), new MaxError(-23, "Ad display failed: " + reason, null));
                return;
            }
            loaded = null;
            showing = true;
            MaxAd shown = ad.shownAt(placement);
            current.onAdDisplayed(shown);
            MaxAdRevenueListener revenue = revenueListener;
            if (revenue != null) revenue.onAdRevenuePaid(shown);
            onShown(current, shown);
            showing = false;
            current.onAdHidden(shown);
        });
    }

    public boolean isReady() {
        return loaded != null;
    }

    public boolean isShowing() {
        return showing;
    }

    public void destroy() {
        listener = null;
        revenueListener = null;
        loaded = null;
    }
}
