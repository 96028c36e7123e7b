/*
 * Exercises the placement rules on hand-built candidate lists: the banner-adjusted rule at
 * interstitial and rewarded placements, the duration-adjusted rule with its toggles, the resolver
 * for ad durations, and the guard that blocks swaps and chains during store review. Each rule
 * returns a plan whose serve list holds candidate indexes in serving order, plus a reason that
 * names the case taken.
 */
package adsmanager.core.mediation.strategies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adsmanager.core.api.AdType;
import adsmanager.core.configuration.CostAdjustedConfig;
import adsmanager.core.configuration.WildAdsConfig;
import adsmanager.core.mediation.WildAdInfo;

import java.util.List;
import java.util.Map;

import kotlinx.serialization.json.Json;

import org.junit.Test;

public class StrategyRulesTest {
    /**
     * Builds a candidate from its type, revenue and displaced cost, with both trailing flags set
     * true.
     */
    private static BannerAdjustedRule.Candidate ba(AdType type, double revenue, double cost) {
        return new BannerAdjustedRule.Candidate(type, revenue, cost, true, true);
    }

    @Test
    public void bannerAdjustedFloorsSwapsAndChainsAtAnInterstitialPlacement() {
        BannerAdjustedRule rule = BannerAdjustedRule.INSTANCE;
        // Of the boolean arguments only the fourth and fifth differ from the chaining settings
        // below; with this pair the rule swaps but does not chain.
        BannerAdjustedRule.Settings swapOnly = new BannerAdjustedRule.Settings(0.0, 1.5, 1.75, true, false, false, false, false, true, true, 2);
        // The interstitial at index 0 does not beat the banner it displaces; the rewarded clears and swaps in.
        BannerAdjustedRule.Plan involuntary = rule.decideInterstitial(List.of(ba(AdType.INTERSTITIAL, 1, 1), ba(AdType.REWARDED, 4, 1)), swapOnly);
        // Serve holds indexes into the candidate list, so 1 is the rewarded candidate.
        assertEquals(List.of(1), involuntary.getServe());
        assertEquals(BannerAdjustedRule.Reason.INVOLUNTARY_SWAP, involuntary.getReason());
        // Leader revenue 2 cost 0.5: the rewarded needs 1 - 0.5 + 3 = 3.5; 3.4 fails the gate.
        BannerAdjustedRule.Plan kept = rule.decideInterstitial(List.of(ba(AdType.INTERSTITIAL, 2, 0.5), ba(AdType.REWARDED, 3.4, 1)), swapOnly);
        assertEquals(List.of(0), kept.getServe());
        // A gate that was evaluated and failed keeps the leader at index 0 instead of leaving the
        // placement empty.
        assertTrue(kept.getSwapGate().getEvaluated());
        assertFalse(kept.getSwapGate().getPassed());
        // A lone interstitial with revenue 1 against a displaced cost of 2 is below its floor, so
        // nothing serves.
        BannerAdjustedRule.Plan floored = rule.decideInterstitial(List.of(ba(AdType.INTERSTITIAL, 1, 2)), swapOnly);
        assertEquals(BannerAdjustedRule.Reason.FLOORED_ALL, floored.getReason());
        assertTrue(floored.getServe().isEmpty());

        BannerAdjustedRule.Settings chains = new BannerAdjustedRule.Settings(0.0, 1.5, 1.75, false, true, false, false, false, true, true, 2);
        // Leader 2 (value 2), follower 3 cost 1.5 (value 1.5): 5 >= 2 x 1.75 + 1.5, so the pair serves, leader last.
        BannerAdjustedRule.Plan chain = rule.decideInterstitial(List.of(ba(AdType.INTERSTITIAL, 2, 0), ba(AdType.INTERSTITIAL, 3, 1.5)), chains);
        assertEquals(BannerAdjustedRule.Reason.BACK_TO_BACK, chain.getReason());
        assertEquals(List.of(1, 0), chain.getServe());
    }

    @Test
    public void bannerAdjustedServesTheBestValueAtARewardedPlacement() {
        BannerAdjustedRule.Settings settings = new BannerAdjustedRule.Settings(0.0, 1.5, 1.75, false, false, false, false, false, true, true, 2);
        // At a rewarded placement the interstitial with revenue 3 and cost 0.5 is picked over the
        // rewarded with revenue 2 and cost 1, so the pick is not limited to rewarded ads.
        BannerAdjustedRule.Plan plan = BannerAdjustedRule.INSTANCE.decideRewarded(
                List.of(ba(AdType.REWARDED, 2, 1), ba(AdType.INTERSTITIAL, 3, 0.5)), settings);
        assertEquals(List.of(1), plan.getServe());
        assertEquals(BannerAdjustedRule.Reason.RV_PLACEMENT_ARGMAX, plan.getReason());
        // An empty candidate list gives the no-fill reason.
        assertEquals(BannerAdjustedRule.Reason.NO_FILL, BannerAdjustedRule.INSTANCE.decideRewarded(List.of(), settings).getReason());
    }

    @Test
    public void durationAdjustedRanksRevenuePerPacingAndChainsOnlyWhenBetter() {
        DurationAdjustedRule rule = DurationAdjustedRule.INSTANCE;
        // Default parameters; the scores quoted in the comments come from these defaults.
        DurationAdjustedRule.Params params = new DurationAdjustedRule.Params();
        // Revenue 10 over 44 s scores 5.0 and beats revenue 6 over 15 s (about 4.74).
        List<DurationAdjustedRule.Candidate> cache = List.of(
                new DurationAdjustedRule.Candidate(false, 6, 15, 0, false, false),
                new DurationAdjustedRule.Candidate(false, 10, 44, 0, false, false));
        // Default toggles leave chaining off, so only the single best candidate serves.
        DurationAdjustedRule.Plan single = rule.decide(cache, false, new DurationAdjustedRule.Toggles(), params);
        assertEquals(List.of(1), single.getServe());
        assertEquals(DurationAdjustedRule.Reason.ARGMAX, single.getReason());
        // The second toggle is the one that lets the pair serve.
        DurationAdjustedRule.Plan chained = rule.decide(cache, false, new DurationAdjustedRule.Toggles(false, true, false, false), params);
        // 16 over 59 s scores about 6.5: the pair serves, the better single first.
        assertEquals(List.of(1, 0), chained.getServe());
        // Below its displaced cost an interstitial is not served on an interstitial request.
        DurationAdjustedRule.Plan floor = rule.decide(List.of(new DurationAdjustedRule.Candidate(false, 1, 20, 2, false, false)),
                false, new DurationAdjustedRule.Toggles(), params);
        // The candidate's fourth argument is its displaced cost: revenue 1 under a cost of 2 gives
        // the floor reason.
        assertEquals(DurationAdjustedRule.Reason.FLOOR, floor.getReason());
        // A rewarded ad needs the swap toggle on an interstitial request.
        assertEquals(DurationAdjustedRule.Reason.NO_CAPABLE, rule.decide(List.of(new DurationAdjustedRule.Candidate(true, 5, 30, 0, false, false)),
                false, new DurationAdjustedRule.Toggles(), params).getReason());
    }

    @Test
    public void adDurationsComeFromTheTableThenTheConfigThenTheFallback() {
        // Durations are keyed by ad type, then by unit id; only unit-a under interstitial has a
        // table entry.
        CostAdjustedConfig config = new CostAdjustedConfig(0.0, 5, 120.0, 600.0, 5.0, 5.0, 0.0, 30.0,
                Map.of("interstitial", Map.of("unit-a", 12.5)), "", new adsmanager.core.configuration.BannerAdjustedConfig(),
                new adsmanager.core.configuration.DurationAdjustedConfig());
        AdDurationResolver resolver = AdDurationResolver.INSTANCE;
        // The unit id is trimmed before lookup, and a table hit is flagged true.
        assertEquals(new AdDuration(12.5, true), resolver.resolve(config, AdType.INTERSTITIAL, " unit-a "));
        // A unit absent from the table resolves to a value that is not in the table, flagged
        // false.
        assertEquals(new AdDuration(22.0, false), resolver.resolve(config, AdType.INTERSTITIAL, "unit-b"));
        // The table entry is for interstitials, so a rewarded request for the same unit does not
        // use it and gets 30.0, the value passed in the config's eighth argument.
        assertEquals(new AdDuration(30.0, false), resolver.resolve(config, AdType.REWARDED, "unit-a"));
    }

    @Test
    public void theStoreReviewGuardBlocksSwapsAndChainsUntilAPaidAdIsCached() {
        WildAdsConfig enabled = Json.Default.decodeFromString(WildAdsConfig.Companion.serializer(),
                "{\"storeReviewGuardConfig\":{\"enabled\":true,\"swapFromIntToRv\":false}}");
        // The config enables the guard but turns off the block on the interstitial-to-rewarded
        // swap, so only the other direction is blocked.
        StoreReviewGuard guard = new StoreReviewGuard(enabled);
        assertTrue(guard.blocksSwapFromRvToInt$core_release());
        assertFalse(guard.blocksSwapFromIntToRv$core_release());
        // A default ad info does not open the guard, so chains stay blocked.
        guard.onFullScreenAdCached(new WildAdInfo());
        assertTrue(guard.blocksBackToBackAds$core_release());
        WildAdInfo paid = new WildAdInfo(adsmanager.core.configuration.MediationId.NONE, "", adsmanager.core.api.AdNetwork.UNKNOWN, 0.002);
        // The ad info built with 0.002 opens the guard and ends the chain block.
        guard.onFullScreenAdCached(paid);
        assertTrue(guard.isOpen());
        assertFalse(guard.blocksBackToBackAds$core_release());
        // rearm puts the block back.
        guard.rearm();
        assertTrue(guard.blocksBackToBackAds$core_release());
        guard.onConfigurationChanged(Json.Default.decodeFromString(WildAdsConfig.Companion.serializer(), "{}"));
        assertFalse("the guard is off by default", guard.blocksBackToBackAds$core_release());
    }
}
