/*
 * An end-to-end test through the JoinedAds harness with creative blocking enabled in debug mode
 * and a domain block list. It waits for a creative-blocked event naming the provider matched by
 * that list. It then checks that the provider's rewarded unit is not loaded while another
 * interstitial unit still loads.
 */
package adsmanager.core.mediation.appharbr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adsmanager.core.JoinedAds;
import adsmanager.core.WildlifeAdsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHarbrControllerTest {
    @Test
    public void aCreativeFromABlockedDomainIsDroppedAtLoadAndReported() throws Exception {
        JoinedAds joined = new JoinedAds(JoinedAds.config(
                ",\"appHarbrConfig\":{\"enabled\":true,\"apiKey\":\"key\",\"debug\":true,\"debugBlockDomains\":[\"unity\"]}"));
        WildlifeAdsManager ads = joined.start();
        // Polls until at least one creative-blocked event has been posted, since loads complete
        // asynchronously.
        JoinedAds.await(() -> !joined.posted("ads:creative-blocked").isEmpty());
        assertTrue(joined.posted("ads:creative-blocked").get(0).contains("provider=Unity"));
        // The blocked creative is dropped at load, so its unit never counts as loaded.
        assertFalse(ads.isRewardedAdUnitLoaded("Unity:20"));
        // Blocking is limited to the listed domain; other units keep loading normally.
        JoinedAds.await(() -> ads.isInterstitialAdUnitLoaded("Vungle:12.5"));
        joined.stop();
    }
}
