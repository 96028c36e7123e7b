/*
 * Stand-in for the Amazon Publisher Services (APS) SDK and the module that loads its bids (no
 * registry serves them); registered for IApsBidLoader in META-INF/services. initialize needs the
 * config's app key. loadBid answers at once with a bid for the requested slot, its format told by
 * the ad type and size; before initialize it answers a failed bid.
 */
package com.amazon.device.ads;

import adsmanager.core.api.AdType;
import adsmanager.core.configuration.ApsConfig;
import adsmanager.core.mediation.aps.ApsBid;
import adsmanager.core.mediation.aps.ApsBidRequest;
import adsmanager.core.mediation.aps.ApsFormat;
import adsmanager.core.mediation.aps.IApsBidLoader;

import android.content.Context;

import java.util.Collections;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AmazonBidLoader implements IApsBidLoader {
    private volatile String appKey;

    @Override
    public void initialize(Context context, ApsConfig apsConfig) {
        if (apsConfig.getAppKey().trim().isEmpty()) throw new IllegalArgumentException("APS app key missing");
        appKey = apsConfig.getAppKey();
    }

    @Override
    public void loadBid(ApsBidRequest request, Function1<? super ApsBid, Unit> callback) {
        ApsFormat format = request.getAdType() == AdType.REWARDED ? ApsFormat.REWARDED_VIDEO
                : request.getAdType() == AdType.INTERSTITIAL ? ApsFormat.INTERSTITIAL
                : request.getWidth() >= 728 ? ApsFormat.LEADERBOARD : ApsFormat.BANNER;
        boolean ready = appKey != null;
        String response = ready ? "slot=" + request.getSlotUuid() + ";size=" + request.getWidth() + "x" + request.getHeight()
                + ";network=" + request.getNetwork() : null;
        callback.invoke(new ApsBid(request.getSlotUuid(), format, ready, response, ready ? null : "not_initialized",
                ready ? null : "APS is not initialized", Collections.emptyMap(), Collections.emptyMap(), null,
                Collections.emptyMap(), null));
    }
}
