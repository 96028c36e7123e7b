/*
 * Checks the bid floor and eCPM score arithmetic with in-memory stores and configs decoded by
 * PlacementManagerTest.config. BidFloorCalculator builds a floor from a base eCPM. It uses either
 * the dynamic gain and decay rule or a corridor list, and then may raise it to a percentile of the
 * player's own shown eCPMs. EcpmMultiplierCalculator scales an ad's revenue by a network
 * multiplier and a creative-id boost.
 */
package adsmanager.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import adsmanager.core.api.AdNetwork;
import adsmanager.core.api.AdType;
import adsmanager.core.configuration.MediationId;
import adsmanager.core.mediation.WildAdInfo;

import java.util.Arrays;
import java.util.Collections;

import kotlin.Pair;

import org.junit.Test;

public class EcpmAndBidFloorTest {
    /**
     * Builds a calculator with empty in-memory stores and the default region lookup, then applies
     * the config. Floors stay unset until onConfigurationChanged runs.
     */
    private static BidFloorCalculator calculator(String json) {
        BidFloorCalculator calculator = new BidFloorCalculator(new InMemoryEcpmUserFloorStore(), new InMemoryLastSessionEcpmStore(),
                BidFloorCalculator::defaultRegion);
        calculator.onConfigurationChanged(PlacementManagerTest.config(json));
        return calculator;
    }

    /**
     * Only the second value of the returned pair is checked as the floor. This helper fails on a
     * null pair, so the no-config case calls calculateBidFloor directly.
     */
    private static double floor(BidFloorCalculator calculator, AdType type, int retry) {
        Pair<Double, Double> floor = calculator.calculateBidFloor(type, retry);
        return floor.getSecond();
    }

    @Test
    public void dynamicFloorsDecayPerRetryAndCorridorsStepDown() {
        // Rewarded uses the global dynamic config. Interstitial has its own override with
        // corridors, and the list under the test key is the one picked with the default region
        // here.
        BidFloorCalculator calculator = calculator("{\"bidFloorConfig\":{\"enabled\":true,\"algorithm\":\"DYNAMIC\","
                + "\"baseEcpmCalculation\":\"LAST_CACHED_AD\",\"dynamicBidFloorConfig\":{\"gain\":1.5,\"decay\":0.5,\"maxRetries\":3}},"
                + "\"interstitialBidFloorConfig\":{\"enabled\":true,\"algorithm\":\"CORRIDORS\",\"baseEcpmCalculation\":\"LAST_CACHED_AD\","
                + "\"corridorsBidFloorConfig\":{\"corridors\":{\"test\":[5.0,3.0,1.0]},\"optimizeStartIndex\":true}}}");
        calculator.recordLatestECPMCached(AdType.REWARDED, 2.0);
        // Base 2.0 times gain 1.5 gives 3.0 at retry 0.
        assertEquals(3.0, floor(calculator, AdType.REWARDED, 0), 1e-9);
        // Each retry multiplies by the decay: 3.0 × 0.5 = 1.5 at retry 1.
        assertEquals(1.5, floor(calculator, AdType.REWARDED, 1), 1e-9);
        // At retry 3, which equals maxRetries, the floor drops to 0.
        assertEquals(0.0, floor(calculator, AdType.REWARDED, 3), 1e-9);

        // The corridor starts below the base eCPM of 4: 5 is skipped.
        calculator.recordLatestECPMCached(AdType.INTERSTITIAL, 4.0);
        // optimizeStartIndex starts at the first corridor not above the base of 4, which is 3.0.
        // Each retry then moves one step down the list.
        assertEquals(3.0, floor(calculator, AdType.INTERSTITIAL, 0), 1e-9);
        assertEquals(1.0, floor(calculator, AdType.INTERSTITIAL, 1), 1e-9);
        // Retry 2 runs past the end of the three-step list, giving 0.
        assertEquals(0.0, floor(calculator, AdType.INTERSTITIAL, 2), 1e-9);

        // With no bid floor config at all, the result is null rather than a zero floor.
        assertNull(calculator("{}").calculateBidFloor(AdType.REWARDED, 0));
    }

    @Test
    public void thePlayersOwnEcpmRaisesTheFloorAtItsPercentile() {
        BidFloorCalculator calculator = calculator("{\"bidFloorConfig\":{\"enabled\":true,\"algorithm\":\"DYNAMIC\","
                + "\"baseEcpmCalculation\":\"LAST_CACHED_AD\",\"ecpmUserFloorConfig\":{\"enabled\":true,\"percentile\":50,"
                + "\"minHistory\":3,\"minShowPercentage\":100}}}");
        calculator.recordLatestECPMImpression(AdType.REWARDED, 4.0);
        calculator.recordLatestECPMImpression(AdType.REWARDED, 1.0);
        // Only two shown eCPMs are recorded, below minHistory 3, so no user floor applies. No
        // cached eCPM has been recorded either, so the floor is 0.
        assertEquals(0.0, floor(calculator, AdType.REWARDED, 0), 1e-9);
        calculator.recordLatestECPMImpression(AdType.REWARDED, 3.0);
        // The median of the shown eCPMs (1, 3, 4) is 3, whatever order they came in.
        assertEquals(3.0, floor(calculator, AdType.REWARDED, 0), 1e-9);
        // Sorted 1, 2, 3, 4, 5. The 0.25 point lands on index 0.25 × 4 = 1, which is the value 2.
        assertEquals(2.0, EcpmUserFloorComputer.INSTANCE.userValueAt(0.25, Arrays.asList(4.0, 1.0, 3.0, 2.0, 5.0)), 1e-9);
    }

    @Test
    public void scoresMultiplyRevenueByTheNetworkAndCreativeMultipliers() {
        EcpmMultiplierCalculator calculator = new EcpmMultiplierCalculator();
        WildAdInfo boosted = new WildAdInfo(MediationId.MAX, "AppLovin", AdNetwork.APP_LOVIN, 2.0, "exact", "unit", Collections.emptyMap(),
                AdType.REWARDED, "creative-1");
        // Before any config, the score is the raw revenue of 2.0.
        assertEquals(2.0, calculator.getEffectiveScore(boosted), 1e-9);
        calculator.onConfigurationChanged(PlacementManagerTest.config("{\"ecpmMultiplierConfig\":{\"creativeIdsBoostMultiplier\":1.5,"
                + "\"nullCreativeIdsBoostMultiplier\":0.5,\"networks\":{\"AppLovin\":1.2,\"nobody\":9.0,\"Google AdMob\":-3.0}}}"));
        // creative-1 matches the boosted ad's creative id. The blank entry matches neither ad in
        // this test.
        calculator.setCreativeIds(Arrays.asList("creative-1", " "));
        // 2.0 × creative boost 1.5 × AppLovin's 1.2 = 3.6.
        assertEquals(2.0 * 1.5 * 1.2, calculator.getEffectiveScore(boosted), 1e-9);
        // A negative multiplier is replaced by the neutral 1.0; an ad without a creative id gets the null boost.
        WildAdInfo admob = new WildAdInfo(MediationId.MAX, "Google AdMob", AdNetwork.ADMOB, 1.0, "exact", "unit", Collections.emptyMap(),
                AdType.REWARDED, "");
        // 1.0 revenue × neutral 1.0 × null boost 0.5 = 0.5.
        assertEquals(0.5, calculator.getEffectiveScore(admob), 1e-9);
    }
}
