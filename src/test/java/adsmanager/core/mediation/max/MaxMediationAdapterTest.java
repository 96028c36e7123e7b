/*
 * An end-to-end test through the JoinedAds harness. It waits for a rewarded unit to load, then
 * shows a rewarded ad and checks the order of its shown, rewarded, closed and finished callbacks.
 * It waits for the unit to load again after the close. It then finishes the harness activity, so
 * an interstitial show fails and the game's finished callback receives
 * AdError.AdPresentationFailed.
 */
package adsmanager.core.mediation.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adsmanager.core.JoinedAds;
import adsmanager.core.WildlifeAdsManager;
import adsmanager.core.api.AdError;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaxMediationAdapterTest {
    @Test
    public void aRewardedAdLoadsShowsRewardsClosesAndLoadsAgainAndAFailedDisplayReachesTheGame() throws Exception {
        JoinedAds joined = new JoinedAds(JoinedAds.config(""));
        WildlifeAdsManager ads = joined.start();
        // Polls until the rewarded unit is loaded, since loading is asynchronous.
        JoinedAds.await(() -> ads.isRewardedAdUnitLoaded("Unity:20"));
        // Callbacks may arrive off the test thread while await polls, so the list is
        // copy-on-write.
        List<Object> calls = new CopyOnWriteArrayList<>();
        // The callbacks are, in order: reward, closed, shown with an error, and finished with an
        // error; Map.of() and 0L fill the remaining arguments.
        ads.showRewardedAd("shop", null, data -> {
            calls.add("rewarded " + data.getRevenue());
            return Unit.INSTANCE;
        }, data -> {
            calls.add("closed");
            return Unit.INSTANCE;
        }, (data, error) -> {
            calls.add("shown " + error);
            return Unit.INSTANCE;
        }, Map.of(), 0L, (data, error) -> {
            calls.add("finished " + error);
            return Unit.INSTANCE;
        });
        // Waits for all four callbacks before comparing the order.
        JoinedAds.await(() -> calls.size() == 4);
        // A null error in "shown" and "finished" means success; the reward reports a revenue of
        // 0.02.
        assertEquals(List.of("shown null", "rewarded 0.02", "closed", "finished null"), calls);
        // After the close the unit loads again, so a second rewarded show would be possible.
        JoinedAds.await(() -> ads.isRewardedAdUnitLoaded("Unity:20"));

        // The screen under the ad is closing: MAX can't display the interstitial, and the game hears why.
        calls.clear();
        joined.activity.finish();
        // Only the finished callback is given; it records the error itself so the type can be
        // checked.
        ads.showInterstitialAd("menu", null, null, null, Map.of(), 0L, (data, error) -> {
            calls.add(error);
            return Unit.INSTANCE;
        });
        JoinedAds.await(() -> calls.size() == 1);
        // The failure reaches the game as an AdPresentationFailed error through the finished
        // callback.
        assertTrue(calls.get(0) instanceof AdError.AdPresentationFailed);
        joined.stop();
    }
}
