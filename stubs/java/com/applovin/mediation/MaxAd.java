/*
 * Stand-in for the AppLovin MAX SDK (no registry serves it): a filled ad, and the stand-in's auction.
 * The demand comes from the ad unit id: "<network>:<cpm>" (for example "Vungle:12.5") is served by that
 * network at that CPM, so the ad's revenue is cpm / 1000. An id of another form gets no fill (code 204),
 * as does a CPM below the bid floor (extra parameter "jC7Fp") or above the bid ceiling ("mCv4b").
 * Before the SDK has initialized, or for an ad unit left out of a selective initialization, a load fails.
 */
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class MaxAd {
    private static final AtomicInteger creativeCount = new AtomicInteger();

    private final String adUnitId;
    private final MaxAdFormat format;
    private final String networkName;
    private final double revenue;
    private final String creativeId;
    private final String placement;
    private final AppLovinSdkUtils.Size size;
    private final MaxAdWaterfallInfo waterfall;

    private MaxAd(String adUnitId, MaxAdFormat format, String networkName, double revenue, String creativeId,
            String placement, AppLovinSdkUtils.Size size, MaxAdWaterfallInfo waterfall) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.networkName = networkName;
        this.revenue = revenue;
        this.creativeId = creativeId;
        this.placement = placement;
        this.size = size;
        this.waterfall = waterfall;
    }

    /**
     * Runs one ad request: returns the filled MaxAd, or the MaxError of the failed load. A banner's
     * creative takes the given size; full-screen ads have the format's size.
     */
    public static Object auction(String adUnitId, MaxAdFormat format, Map<String, ?> extraParameters,
            String placement, AppLovinSdkUtils.Size size) {
        if (!AppLovinSdk.serves(adUnitId)) {
            return new MaxError(-5603, "ad unit " + adUnitId + " is not initialized", null);
        }
        int colon = adUnitId.lastIndexOf(':');
        double cpm;
        try {
            cpm = colon > 0 ? Double.parseDouble(adUnitId.substring(colon + 1)) : Double.NaN;
        } catch (NumberFormatException e) {
            cpm = Double.NaN;
        }
        if (Double.isNaN(cpm)) {
            return new MaxError(204, "No Fill", new MaxAdWaterfallInfo("default", 0, Collections.emptyList()));
        }
        String network = adUnitId.substring(0, colon);
        MaxMediatedNetworkInfo mediated = new MaxMediatedNetworkInfo(network);
        Double floor = number(extraParameters.get("jC7Fp"));
        Double ceiling = number(extraParameters.get("mCv4b"));
        if ((floor != null && cpm < floor) || (ceiling != null && cpm > ceiling)) {
            MaxError noBid = new MaxError(204, "No Fill", null);
            return new MaxError(204, "No Fill", new MaxAdWaterfallInfo("default", 0, Collections.singletonList(
                    new MaxNetworkResponseInfo(mediated, MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD, noBid, 0))));
        }
        MaxAdWaterfallInfo waterfall = new MaxAdWaterfallInfo("default", 0, Collections.singletonList(
                new MaxNetworkResponseInfo(mediated, MaxNetworkResponseInfo.AdLoadState.AD_LOADED, null, 0)));
        String creativeId = network.toLowerCase() + "-" + creativeCount.incrementAndGet();
        return new MaxAd(adUnitId, format, network, cpm / 1000.0, creativeId, placement,
                size != null ? size : format.getSize(), waterfall);
    }

    private static Double number(Object value) {
        try {
            return value == null ? null : Double.valueOf(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The ad reported with a display failure when none was loaded. */
    public static MaxAd unfilled(String adUnitId, MaxAdFormat format) {
        return new MaxAd(adUnitId, format, "", 0.0, null, null, format.getSize(), null);
    }

    /** The same ad shown at the given placement. */
    public MaxAd shownAt(String placement) {
        return new MaxAd(adUnitId, format, networkName, revenue, creativeId, placement, size, waterfall);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetworkPlacement() {
        return adUnitId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getPlacement() {
        return placement;
    }

    /** Bids of the stand-in come from no outside exchange. */
    public String getDspName() {
        return null;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getRevenuePrecision() {
        return "exact";
    }

    public long getRequestLatencyMillis() {
        return 0L;
    }

    public AppLovinSdkUtils.Size getSize() {
        return size;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }
}
