/*
 * Starts a full ads session whose config turns on the optimized path for one app, waits until
 * interstitials are prioritized, and checks that the first one carries a bid floor of 12.5.
 */
package adsmanager.core.mediation.nefta;

import static org.junit.Assert.assertEquals;

import adsmanager.core.JoinedAds;
import adsmanager.core.WildlifeAdsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NeftaControllerTest {
    @Test
    public void anOptimizedSessionLoadsEachUnitAtTheFloorOfNeftasInsight() throws Exception {
        JoinedAds joined = new JoinedAds(JoinedAds.config(",\"neftaConfig\":{\"enabled\":true,\"appId\":\"tennis\",\"optimizationType\":\"OPTIMIZED\"}"));
        WildlifeAdsManager ads = joined.start();
        // Loading is asynchronous, so the check waits on the prioritized list instead of reading
        // it at once.
        JoinedAds.await(() -> !ads.getPrioritizedInterstitialAds().isEmpty());
        assertEquals(12.5, ads.getPrioritizedInterstitialAds().get(0).getBidFloor(), 1e-9);
        joined.stop();
    }
}
