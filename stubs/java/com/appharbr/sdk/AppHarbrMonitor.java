/*
 * Stand-in for the AppHarbr creative-monitoring SDK and its bridge module (no registry serves
 * them); registered for IAppHarbrBridge in META-INF/services. initialize needs an API key. A
 * creative is bad when, in debug mode, its creative id or network names one of the settings'
 * debugBlockDomains: the stand-in then reports the analysis and the block to the observer, and the
 * ad's verdict turns BLOCKED. Full-screen MAX ads are checked when they load, through the listener
 * that watchFullScreen hands back; banners when the view adds a creative (its content description
 * is the creative id). The stand-in has no dashboard screen.
 */
package com.appharbr.sdk;

import adsmanager.core.api.AdType;
import adsmanager.core.mediation.CreativeBlockCause;
import adsmanager.core.mediation.CreativeIncident;
import adsmanager.core.mediation.CreativeObserver;
import adsmanager.core.mediation.CreativeVerdict;
import adsmanager.core.mediation.appharbr.AppHarbrInitResult;
import adsmanager.core.mediation.appharbr.AppHarbrInitSettings;
import adsmanager.core.mediation.appharbr.IAppHarbrBridge;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AppHarbrMonitor implements IAppHarbrBridge {
    private volatile List<String> blockedDomains = Collections.emptyList();
    private final Map<Object, Boolean> blocked = Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public String getSdkVersion() {
        // A fixed string here, not the version of any AppHarbr SDK.
        return "1.0-standin";
    }

    @Override
    public void initialize(Context context, AppHarbrInitSettings settings, Function1<? super AppHarbrInitResult, Unit> callback) {
        if (settings.getApiKey().trim().isEmpty()) {
            callback.invoke(new AppHarbrInitResult.Failure("invalid api key"));
            return;
        }
        blockedDomains = settings.getDebug() ? settings.getDebugBlockDomains() : Collections.emptyList();
        callback.invoke(AppHarbrInitResult.Success.INSTANCE);
    }

    @Override
    public void launchIntegrationDashboard() {
    }

    @Override
    public void unwatch(AdType adType, Object adView) {
        blocked.remove(adView);
        if (adView instanceof ViewGroup) ((ViewGroup) adView).setOnHierarchyChangeListener(null);
    }

    @Override
    public CreativeVerdict verdict(AdType adType, Object adView) {
        return Boolean.TRUE.equals(blocked.get(adView)) ? CreativeVerdict.BLOCKED : CreativeVerdict.CLEAR;
    }

    @Override
    public void watchBanner(Object adView, String adUnit, Object owner, CreativeObserver observer) {
        if (!(adView instanceof ViewGroup)) return;
        ((ViewGroup) adView).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                CharSequence creativeId = child.getContentDescription();
                if (creativeId != null) check(adView, creativeId.toString(), "", observer);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    @Override
    public Object watchFullScreen(AdType adType, Object adView, String adUnit, Object owner, CreativeObserver observer) {
        if (!(owner instanceof MaxAdListener)) return owner;
        MaxAdListener listener = (MaxAdListener) owner;
        return new MaxRewardedAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                check(adView, ad.getCreativeId(), ad.getNetworkName(), observer);
                listener.onAdLoaded(ad);
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                listener.onAdLoadFailed(adUnitId, error);
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                listener.onAdDisplayed(ad);
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                listener.onAdHidden(ad);
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                listener.onAdClicked(ad);
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                listener.onAdDisplayFailed(ad, error);
            }

            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                if (listener instanceof MaxRewardedAdListener) ((MaxRewardedAdListener) listener).onUserRewarded(ad, reward);
            }
        };
    }

    private void check(Object adView, String creativeId, String networkName, CreativeObserver observer) {
        String creative = (networkName + " " + creativeId).toLowerCase();
        String match = null;
        for (String domain : blockedDomains) {
            if (!domain.trim().isEmpty() && creative.contains(domain.trim().toLowerCase())) match = domain;
        }
        observer.onAnalyzed("creative=" + creativeId + " network=" + networkName + " verdict=" + (match == null ? "clear" : "blocked"));
        blocked.put(adView, match != null);
        if (match != null) {
            observer.onBlocked(new CreativeIncident(Collections.singletonList(1), true, CreativeBlockCause.BLOCKED, creativeId, networkName));
        }
    }
}
