/*
 * Builds metadata for an ad unit config: a map of string parameters and a WildAdInfo carrying that
 * map. Both use the config's fallback values for network name, revenue and playable flag.
 */
package adsmanager.core.mediation.wildMediation;

import adsmanager.core.api.AdNetwork;
import adsmanager.core.configuration.MediationId;
import adsmanager.core.configuration.WildAdUnitConfig;
import adsmanager.core.mediation.WildAdInfo;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class WildExtensionsKt {
    @NotNull
    public static final Map<String, String> getInternalParams(@NotNull WildAdUnitConfig config) {
        // Every value is stored as text under a test_ prefixed key; revenue and the playable flag
        // go through String.valueOf.
        return MapsKt.mapOf(
                new Pair[]{
                        new Pair<>("test_ad_unit_id", config.getAdUnitId()),
                        new Pair<>("test_network", config.networkNameWithFallback()),
                        new Pair<>("test_revenue", String.valueOf(config.revenueWithFallback())),
                        new Pair<>("test_isPlayable", String.valueOf(config.isPlayableWithFallback())),
                        new Pair<>("test_ad_type", config.getAdType().getStringValue())
                }
        );
    }

    @NotNull
    public static final WildAdInfo getWildAdInfo(@NotNull WildAdUnitConfig config) {

        // The network name and the AdNetwork parsed from it come from the same fallback value,
        // while MediationId.HEADLESS and the literals "test" and "0" are the same for every
        // config.
        return new WildAdInfo(
                MediationId.HEADLESS,
                config.networkNameWithFallback(),
                AdNetwork.Companion.fromString(config.networkNameWithFallback()),
                config.revenueWithFallback(),
                "test",
                config.getAdUnitId(),
                getInternalParams(config),
                config.getAdType(),
                "0");
    }
}
