/*
 * Builds the fake ad id and the ad metadata that headless mediation reports, all from one
 * WildAdUnitConfig. getWildAdInfo puts the config's fallback network name, revenue and ad type
 * into a WildAdInfo tagged MediationId.HEADLESS. It also embeds the getInternalParams map, so the
 * same values travel with the ad info as strings. generateMockAdId gives each mock ad a random id.
 */
package adsmanager.core.mediation.headless;

import adsmanager.core.api.AdNetwork;
import adsmanager.core.configuration.MediationId;
import adsmanager.core.configuration.WildAdUnitConfig;
import adsmanager.core.mediation.WildAdInfo;

import java.util.Map;
import java.util.UUID;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;

public final class HeadlessExtensionsKt {
    @NotNull
    public static final String generateMockAdId() {
        // The id is the fixed "test-ad-" prefix followed by a random UUID string, so ids from
        // separate calls differ.
        return "test-ad-" + UUID.randomUUID();
    }

    @NotNull
    public static final Map<String, String> getInternalParams(@NotNull WildAdUnitConfig wildAdUnitConfig) {
        // Every value is turned into a string: a revenue of 0.5 becomes "0.5" and a playable flag
        // becomes "true" or "false". The five keys are distinct, so the map always has exactly
        // five entries.
        return MapsKt.mapOf(TuplesKt.to("test_ad_unit_id", wildAdUnitConfig.getAdUnitId()), TuplesKt.to("test_network", wildAdUnitConfig.networkNameWithFallback()), TuplesKt.to("test_revenue", String.valueOf(wildAdUnitConfig.revenueWithFallback())), TuplesKt.to("test_isPlayable", String.valueOf(wildAdUnitConfig.isPlayableWithFallback())), TuplesKt.to("test_ad_type", wildAdUnitConfig.getAdType().getStringValue()));
    }

    /**
     * The network name is read once for the display name and again for AdNetwork.fromString, so
     * the name and the resolved network come from the same value.
     */
    @NotNull
    public static final WildAdInfo getWildAdInfo(@NotNull WildAdUnitConfig wildAdUnitConfig) {
        // The remaining parameters keep their Kotlin defaults.
        return new WildAdInfo(MediationId.HEADLESS, wildAdUnitConfig.networkNameWithFallback(), AdNetwork.Companion.fromString(wildAdUnitConfig.networkNameWithFallback()), wildAdUnitConfig.revenueWithFallback(), "test", wildAdUnitConfig.getAdUnitId(), getInternalParams(wildAdUnitConfig), wildAdUnitConfig.getAdType(), "0");
    }
}
