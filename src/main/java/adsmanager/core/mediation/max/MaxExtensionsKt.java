/*
 * Converts AppLovin MAX ad objects into this library's ad-info records, analytics string maps and
 * banner dimensions. getWildAdInfo gathers the full record by calling getInternalParams,
 * toAnalyticsParams and timeToLiveMillis, while getBlockedLoadAdInfo builds a slim record with
 * zero revenue. Each waterfall response becomes a colon-separated token through toCompactString,
 * and the tokens are joined with "|". Null strings from the SDK are turned into "" throughout, so
 * map values and record fields are never null. These values come from the ad object itself.
 */
package adsmanager.core.mediation.max;

import adsmanager.core.api.AdNetwork;
import adsmanager.core.api.AdType;
import adsmanager.core.api.BannerDimensions;
import adsmanager.core.configuration.MediationId;
import adsmanager.core.mediation.WildAdInfo;

import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class MaxExtensionsKt {

    /**
     * Adapter used as the per-element transform when joining waterfall responses, so each response
     * yields its compact token.
     */
    private static final CharSequence responseToCharSequence(MaxNetworkResponseInfo info) {
        return toCompactString(info);
    }

    /**
     * Builds the state token for a failed response: no error gives "failed", error code 204 with
     * mediated code 0 gives "failed(204)", and code 204 with mediated code 3 gives
     * "failed(204/3)".
     */
    private static final String failedState(MaxError error) {
        if (error == null) {
            return "failed";
        }
        int code = error.getMediatedNetworkErrorCode();
        if (code != 0) {
            return "failed(" + error.getCode() + "/" + code + ")";
        }
        return "failed(" + error.getCode() + ")";
    }

    /**
     * Builds a record that carries only identity fields (network, unit id, creative id, type) and
     * fixes revenue at 0.0, with no internal params, waterfall or latency.
     */
    public static final WildAdInfo getBlockedLoadAdInfo(MaxAd ad, AdType type) {
        String networkName = ad.getNetworkName();
        if (networkName == null) {
            networkName = "";
        }
        MediationId id = MediationId.MAX;
        // The network enum is resolved from the name after the null check, so an unnamed network
        // is looked up as "".
        AdNetwork network = AdNetwork.Companion.fromString(networkName);
        String adUnitId = ad.getAdUnitId();
        String creativeId = ad.getCreativeId();
        return new WildAdInfo(id, networkName, network, 0.0, "", adUnitId, MapsKt.emptyMap(), type,
                creativeId == null ? "" : creativeId);
    }

    /**
     * Flattens the ad into string pairs under "max_" keys; revenue is turned into text with
     * String.valueOf, so 0.5 becomes "0.5".
     */
    public static final Map<String, String> getInternalParams(MaxAd ad) {
        String networkName = ad.getNetworkName();
        String placement = ad.getPlacement();
        String creativeId = ad.getCreativeId();
        String networkPlacement = ad.getNetworkPlacement();
        String dspName = ad.getDspName();
        return MapsKt.mapOf(
                new Pair("max_ad_unit_id", ad.getAdUnitId()),
                new Pair("max_format", ad.getFormat().getLabel()),
                new Pair("max_network_name", networkName == null ? "" : networkName),
                new Pair("max_placement", placement == null ? "" : placement),
                new Pair("max_creative_id", creativeId == null ? "" : creativeId),
                new Pair("max_revenue", String.valueOf(ad.getRevenue())),
                new Pair("max_revenue_precision", ad.getRevenuePrecision()),
                new Pair("max_network_placement", networkPlacement == null ? "" : networkPlacement),
                new Pair("max_dsp_name", dspName == null ? "" : dspName));
    }

    public static final WildAdInfo getWildAdInfo(MaxAd ad, AdType type) {
        String networkName = ad.getNetworkName();
        if (networkName == null) {
            networkName = "";
        }
        MediationId id = MediationId.MAX;
        AdNetwork network = AdNetwork.Companion.fromString(networkName);
        double revenue = ad.getRevenue();
        String revenuePrecision = ad.getRevenuePrecision();
        String adUnitId = ad.getAdUnitId();
        Map<String, String> internalParams = getInternalParams(ad);
        String creativeId = ad.getCreativeId();
        String creative = creativeId == null ? "" : creativeId;
        Map<String, String> waterfallParams = toAnalyticsParams(ad.getWaterfall());
        String networkPlacement = ad.getNetworkPlacement();
        String placement = networkPlacement == null ? "" : networkPlacement;
        Long requestLatencyMillis = ad.getRequestLatencyMillis();
        // A negative request latency is stored as null, so consumers never see a negative value.
        Long latency = requestLatencyMillis < 0L ? null : requestLatencyMillis;
        Long timeToLive = timeToLiveMillis(ad);
        // The network placement, not the MAX placement, fills the placement slot of the record;
        // the MAX placement only appears as "max_placement" in the internal params.
        return new WildAdInfo(id, networkName, network, revenue, revenuePrecision, adUnitId, internalParams, type,
                creative, waterfallParams, type, null, null, null, placement, latency, timeToLive);
    }

    /**
     * Replaces ':', '|' and ' ' with '_' so a network name cannot clash with the separators used
     * by toCompactString and the waterfall join; "My Net:2" becomes "My_Net_2".
     */
    private static final String sanitizedWaterfallToken(String raw) {
        return StringsKt.replace(StringsKt.replace(StringsKt.replace(raw, ":", "_", false), "|", "_", false), " ", "_", false);
    }

    // Read reflectively; any failure or a negative value yields null.
    public static final Long timeToLiveMillis(MaxAd ad) {
        Long timeToLive;
        try {
            // Looking the method up by name at runtime means a MaxAd class without it raises a
            // caught exception instead of failing to link.
            timeToLive = (Long) ad.getClass().getMethod("getTimeToLiveMillis").invoke(ad);
        } catch (Throwable e) {
            timeToLive = null;
        }
        return timeToLive != null && timeToLive.longValue() >= 0L ? timeToLive : null;
    }

    /**
     * A null waterfall gives an empty map, so callers can merge the result without a null check.
     */
    public static final Map<String, String> toAnalyticsParams(MaxAdWaterfallInfo waterfall) {
        if (waterfall == null) {
            return MapsKt.emptyMap();
        }
        Pair[] pairArr = new Pair[4];
        String name = waterfall.getName();
        pairArr[0] = new Pair("max_waterfall_name", name != null ? name : "");
        String testName = waterfall.getTestName();
        pairArr[1] = new Pair("max_waterfall_test_name", testName != null ? testName : "");
        pairArr[2] = new Pair("max_waterfall_latency_ms", String.valueOf(waterfall.getLatencyMillis()));
        List networkResponses = waterfall.getNetworkResponses();
        // Joins every response token with "|", for example
        // "Net_A:failed(204):35ms|Net_B:loaded:120ms:bid".
        String joined = CollectionsKt.joinToString((Iterable<Object>) networkResponses, "|", "", "", -1, "...",
                (Object response) -> responseToCharSequence((MaxNetworkResponseInfo) response));
        pairArr[3] = new Pair("max_waterfall", joined);
        return MapsKt.mapOf(pairArr);
    }

    private static final String toCompactString(MaxNetworkResponseInfo info) {
        String name;
        MaxMediatedNetworkInfo mediatedNetwork = info.getMediatedNetwork();
        // A missing mediated network or name gives an empty first field, so the token then starts
        // with ':'.
        String derivedNetwork = sanitizedWaterfallToken((mediatedNetwork == null || (name = mediatedNetwork.getName()) == null) ? "" : name);
        String str;
        MaxNetworkResponseInfo.AdLoadState adLoadState = info.getAdLoadState();
        if (adLoadState == null) {
            str = "unknown";
        } else {
            switch (adLoadState) {
                case AD_LOADED:
                    str = "loaded";
                    break;
                case FAILED_TO_LOAD:
                    str = failedState(info.getError());
                    break;
                case AD_LOAD_NOT_ATTEMPTED:
                    str = "not_attempted";
                    break;
                default:
                    str = "unknown";
                    break;
            }
        }
        String verdict = str;
        // A negative latency is written as "-1" with no "ms" suffix, which tells it apart from a
        // measured 0ms.
        String latency = info.getLatencyMillis() >= 0 ? info.getLatencyMillis() + "ms" : "-1";
        List parts = CollectionsKt.arrayListOf(new String[]{derivedNetwork, verdict, latency});
        // "bid" is appended as a fourth field only for bidding responses, so tokens have either
        // three or four fields.
        if (info.isBidding()) {
            parts.add("bid");
        }
        return CollectionsKt.joinToString(parts, ":", "", "", -1, "...", null);
    }

    /**
     * Uses the creative's own size when both sides are positive, and otherwise falls back to the
     * format's adaptive size for this context; both paths scale by the display density.
     */
    public static final BannerDimensions wildCreativeSize(MaxAd ad, Context context) {
        AppLovinSdkUtils.Size creativeSize = ad.getSize();
        if (creativeSize != null && creativeSize.getWidth() > 0 && creativeSize.getHeight() > 0) {
            return BannerDimensions.Companion.ofDp(creativeSize.getWidth(), creativeSize.getHeight(), context.getResources().getDisplayMetrics().density);
        }
        AppLovinSdkUtils.Size formatSize = ad.getFormat().getAdaptiveSize(context);
        return BannerDimensions.Companion.ofDp(formatSize.getWidth(), formatSize.getHeight(), context.getResources().getDisplayMetrics().density);
    }
}
