/*
 * Exercises ForcedAdBehaviorPlanner.plan for each forced mode. NONE returns null, so the normal
 * decision stands. BACK_TO_BACK with one ad returns Skipped with its reason. NOT_WORTH_SHOWING
 * returns an Applied decision that is withheld and has no plan. DISPLAY_ERROR wraps the selected
 * ad, so showing it reports a display failure instead of a display. The ads are headless
 * interstitial adapters built from minimal JSON configs.
 */
package adsmanager.core.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import adsmanager.core.api.AdError;
import adsmanager.core.api.AdType;
import adsmanager.core.configuration.AdUnitConfig;
import adsmanager.core.configuration.BackToBackConfig;
import adsmanager.core.configuration.WildAdUnitConfig;
import adsmanager.core.debug.ForcedAdBehavior;
import adsmanager.core.mediation.headless.HeadlessInterstitialAdapter;
import adsmanager.core.mediation.strategies.AdStrategy;
import adsmanager.core.mediation.strategies.ShowPlan;
import adsmanager.core.mediation.strategies.StrategyDecision;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.serialization.json.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForcedAdBehaviorPlannerTest {
    /**
     * The same id goes into both AdUnitConfig and the JSON config, so WildAdInfo later reports it
     * as the ad unit id.
     */
    private static IWildFullScreenAd ad(String id) {
        WildAdUnitConfig config = Json.Default.decodeFromString(WildAdUnitConfig.Companion.serializer(),
                "{\"adUnitId\":\"" + id + "\",\"adType\":\"interstitial\"}");
        return new HeadlessInterstitialAdapter(new AdUnitConfig(id, true, true, false, false), config,
                CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()));
    }

    @Test
    public void forcedModesReplaceTheDecisionOrSayWhyTheyCannot() {
        ForcedAdBehaviorPlanner planner = ForcedAdBehaviorPlanner.INSTANCE;
        // Back-to-back is enabled in the config, so the skip below comes from the ad count, not
        // from the config.
        BackToBackConfig b2b = Json.Default.decodeFromString(BackToBackConfig.Companion.serializer(), "{\"enabled\":true}");
        IWildFullScreenAd a = ad("a");
        // NONE gives null even with an enabled back-to-back config and a cached ad, so it never
        // changes the normal decision.
        assertNull(planner.plan(ForcedAdBehavior.NONE, AdType.INTERSTITIAL, null, List.of(a), List.of(), b2b));
        // With only one ad in the fourth argument, back-to-back cannot pair two ads and reports
        // fewer_than_two_ads_cached instead of a decision.
        assertEquals(new ForcedAdBehaviorPlanner.Outcome.Skipped("fewer_than_two_ads_cached"),
                planner.plan(ForcedAdBehavior.BACK_TO_BACK, AdType.INTERSTITIAL, null, List.of(a), List.of(), b2b));

        // NOT_WORTH_SHOWING does not need a selected decision, which is null here.
        ForcedAdBehaviorPlanner.Outcome.Applied withheld = (ForcedAdBehaviorPlanner.Outcome.Applied)
                planner.plan(ForcedAdBehavior.NOT_WORTH_SHOWING, AdType.INTERSTITIAL, null, List.of(a), List.of(), b2b);
        assertTrue(withheld.getDecision().getWithheld());
        assertNull(withheld.getDecision().getPlan());

        // Both ad lists passed with it are empty, so the wrapped ad can only come from this
        // single-ad plan.
        StrategyDecision selected = new StrategyDecision(AdStrategy.DEFAULT, null, 0.0, new ShowPlan.Single(a));
        ForcedAdBehaviorPlanner.Outcome.Applied failing = (ForcedAdBehaviorPlanner.Outcome.Applied)
                planner.plan(ForcedAdBehavior.DISPLAY_ERROR, AdType.INTERSTITIAL, selected, List.of(), List.of(), b2b);
        // The first ad of the forced plan is the wrapper around a, not a itself.
        IWildFullScreenAd wrapped = failing.getDecision().getPlan().getAds().get(0);
        List<String> events = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the displayed and display-failed callbacks record events, so the list shows which
        // of the two the wrapper chose.
        wrapped.show(new IWildFullScreenAdListener() {
            public void onAdLoaded(WildAdInfo info) { }
            public void onAdClicked(WildAdInfo info) { }
            public void onAdImpressionPaid(WildAdInfo info) { }
            public void onAdClosed(WildAdInfo info) { }
            public void onAdRewarded(WildAdInfo info) { }
            public void onAdDisplayed(WildAdInfo info, boolean autoReloaded) { events.add("displayed"); }
            public void onAdDisplayFailed(AdError e, WildAdInfo info) { events.add(e.getMessage() + " " + info.getAdUnitId()); }
            public void onCreativeBlocked(CreativeBlock block, WildAdInfo info) { }
        }, "level_end", activity);
        // One entry holding the forced message plus " a": the failure names the wrapped unit, and
        // no "displayed" event was sent.
        assertEquals(List.of(ForcedAdBehaviorPlanner.FORCED_DISPLAY_ERROR_MESSAGE + " a"), events);
    }
}
