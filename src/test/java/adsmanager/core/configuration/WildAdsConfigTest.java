/*
 * Checks how a decoded WildAdsConfig resolves placement settings. A named interstitial placement
 * keeps its own values and takes every unset value from the global interstitial config. An unknown
 * rewarded placement gets the global rewarded config object itself. Only placements that trigger
 * on idle with a positive idle time are listed as idle placements, shortest idle time first.
 */
package adsmanager.core.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import adsmanager.core.api.AdType;

import java.util.List;

import kotlinx.serialization.json.Json;

import org.junit.Test;

public class WildAdsConfigTest {
    @Test
    public void placementOverlaysFallBackToTheGlobalConfigAndIdlePlacementsAreFiltered() {
        // The JSON lists idle_long before idle_short, so the order asserted below comes from the
        // config and not from the input. idle_never has idleSeconds 0.
        WildAdsConfig config = Json.Default.decodeFromString(WildAdsConfig.Companion.serializer(), "{"
                + "\"globalInterstitialPlacementConfig\":{\"maxImpressionsPerDay\":7,"
                + "\"adTypeSwapConfig\":{\"enabled\":true,\"thresholdType\":\"percentageAndFixed\"}},"
                + "\"interstitialPlacementConfigs\":{"
                + "\"level_end\":{\"enabled\":false},"
                + "\"idle_long\":{\"triggerWhenIdle\":true,\"idleSeconds\":120},"
                + "\"idle_short\":{\"triggerWhenIdle\":true,\"idleSeconds\":30,\"idlePausesWhileTouching\":false},"
                + "\"idle_never\":{\"triggerWhenIdle\":true,\"idleSeconds\":0}}}");

        InterstitialPlacementConfig levelEnd = (InterstitialPlacementConfig) config.getFullscreenSpecificConfig$core_release("level_end", AdType.INTERSTITIAL);
        assertFalse(levelEnd.getEnabled());
        // maxImpressionsPerDay is not set on level_end, so the 7 comes from the global
        // interstitial config.
        assertEquals(7, levelEnd.getMaxImpressionsPerDay());
        assertSame(SwapThresholdType.PERCENTAGE_AND_FIXED, levelEnd.getAdTypeSwapConfig().getThresholdType());
        // assertSame checks that the fallback returns the same object as the global rewarded
        // config, not an equal copy.
        assertSame(config.getGlobalRewardedPlacementConfig(), config.getFullscreenSpecificConfig$core_release("other", AdType.REWARDED));

        // idle_never is dropped and the rest are sorted by idle seconds, 30 before 120. idle_long
        // leaves idlePausesWhileTouching unset and gets true.
        assertEquals(List.of(new IdlePlacement("idle_short", 30, false), new IdlePlacement("idle_long", 120, true)),
                config.idleInterstitialPlacements$core_release());
        // No bid floor config is given, so no ad type has an overridden floor.
        assertTrue(config.overriddenBidFloorAdTypes().isEmpty());
    }
}
