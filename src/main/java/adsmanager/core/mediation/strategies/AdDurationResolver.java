/*
 * Works out how many seconds a full-screen ad is expected to last. It prefers a per-ad-unit entry
 * in the config's duration table, then the config default for the ad type, then a built-in
 * fallback. Only the REWARDED type uses the rewarded default; every other type uses the
 * interstitial one.
 */
package adsmanager.core.mediation.strategies;

import adsmanager.core.api.AdType;
import adsmanager.core.configuration.CostAdjustedConfig;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

/**
 * Resolves ad durations in this order:
 *
 * 1. `durationTable[<adType>][<adUnitId>]` when > 0;
 * 2. the ad-type default from the config
 *    (`defaultRewardedDurationSeconds`/`defaultInterstitialDurationSeconds`) when > 0;
 * 3. a fixed fallback (22s interstitial, 40s rewarded).
 *
 * The second {@link AdDuration} argument is true only when the table produced the value.
 */
public final class AdDurationResolver {

    @NotNull
    public static final AdDurationResolver INSTANCE = new AdDurationResolver();

    /** Fallback durations in seconds, used when the configured default is not positive. */
    @NotNull
    private static final Map<AdType, Double> DEFAULT_FALLBACK = MapsKt.mapOf(
            new Pair<>(AdType.INTERSTITIAL, 22.0),
            new Pair<>(AdType.REWARDED, 40.0)
    );

    private AdDurationResolver() {
    }

    /**
     * Resolves the effective duration for one ad-type/ad-unit pair.
     */
    @NotNull
    public AdDuration resolve(@NotNull CostAdjustedConfig config, @NotNull AdType adType, @NotNull String adUnitId) {
        config.getClass();
        adType.getClass();
        adUnitId.getClass();
        double configDefault;
        if (adType == AdType.REWARDED) {
            configDefault = config.getDefaultRewardedDurationSeconds();
        } else {
            configDefault = config.getDefaultInterstitialDurationSeconds();
        }

        // The outer table key is matched against the enum name ignoring case; the first
        // matching entry wins and any later ones are ignored.
        Map.Entry<String, Map<String, Double>> adTypeEntry = null;
        for (Map.Entry<String, Map<String, Double>> entry : config.getDurationTable().entrySet()) {
            if (StringsKt.equals(entry.getKey(), adType.name(), true)) {
                adTypeEntry = entry;
                break;
            }
        }
        Map<String, Double> adTypeMap = adTypeEntry != null ? adTypeEntry.getValue() : null;
        Double lookup = null;
        if (adTypeMap != null) {
            // The ad unit id is normalized before it is matched against the inner keys, and again
            // the first match is used.
            String target = StringsKt.trim((CharSequence) adUnitId).toString();
            for (Map.Entry<String, Double> entry : adTypeMap.entrySet()) {
                if (StringsKt.equals(entry.getKey(), target, true)) {
                    lookup = entry.getValue();
                    break;
                }
            }
        }
        // A missing entry becomes 0.0, so zero, negative or absent table values all fall through
        // to the defaults below.
        double tableDuration = lookup != null ? lookup : 0.0;

        if (tableDuration > 0) return new AdDuration(tableDuration, true);
        // Types absent from DEFAULT_FALLBACK get 22.0.
        double fallback = DEFAULT_FALLBACK.containsKey(adType) ? DEFAULT_FALLBACK.get(adType) : 22.0;

        // Example: a REWARDED ad with no table entry and a configured default of 0 resolves to
        // (40.0, false); with a default of 30 it resolves to (30.0, false).
        double resolved = configDefault > 0 ? configDefault : fallback;
        return new AdDuration(resolved, false);
    }
}
