/*
 * Stand-in for the Nefta SDK and its MAX adapter module (no registry serves them); registered for
 * INeftaSdk in META-INF/services. initialize reports Ready on the main thread with a user id
 * derived from the app id and package. An insight prices the demand that the stand-in MAX SDK
 * serves: an ad unit id "<network>:<cpm>" gets that CPM as its floor; there is no insight for other
 * ids, before initialize or without consent. The timings are left to the caller's plan (0).
 */
package com.nefta.sdk;

import adsmanager.core.api.AdType;
import adsmanager.core.configuration.NeftaOptimizationType;
import adsmanager.core.mediation.nefta.INeftaSdk;
import adsmanager.core.mediation.nefta.NeftaInitResult;
import adsmanager.core.mediation.nefta.NeftaInsight;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class NeftaInsightsSdk implements INeftaSdk {
    private volatile boolean initialized;
    private volatile boolean consent;

    @Override
    public String getSdkVersion() {
        return "1.0-standin";
    }

    @Override
    public void initialize(Context context, String appId, NeftaOptimizationType type, boolean hasConsent,
            Function1<? super NeftaInitResult, Unit> callback) {
        consent = hasConsent;
        initialized = true;
        String nuid = UUID.nameUUIDFromBytes((appId + "/" + context.getPackageName()).getBytes(StandardCharsets.UTF_8)).toString();
        new Handler(Looper.getMainLooper()).post(() -> callback.invoke(new NeftaInitResult.Ready(nuid)));
    }

    @Override
    public void setUserConsent(boolean hasConsent) {
        consent = hasConsent;
    }

    @Override
    public void requestInsight(AdType adType, String adUnitId, Function1<? super NeftaInsight, Unit> callback) {
        int colon = adUnitId.lastIndexOf(':');
        NeftaInsight insight = null;
        if (initialized && consent && colon > 0) {
            try {
                insight = new NeftaInsight(Double.parseDouble(adUnitId.substring(colon + 1)));
            } catch (NumberFormatException e) {
                insight = null;
            }
        }
        callback.invoke(insight);
    }

    /** The stand-in learns nothing from priced loads. */
    @Override
    public void onLoadPriced(String adUnitId, boolean priced) {
    }

    @Override
    public long firstResponseTimeoutMs(AdType adType) {
        return 0L;
    }

    @Override
    public long getGlobalTrackCooldownMs() {
        return 0L;
    }

    @Override
    public long getBackfillTrackDelayMs() {
        return 0L;
    }

    @Override
    public long retryDelayMs(String adUnitId) {
        return 0L;
    }
}
