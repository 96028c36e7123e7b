/*
 * Exercises WildlifeAdsUnityBridge's static API as the Unity game calls it, on JoinedAds.
 * JoinedAds supplies the activity, a recording server, the list of posted analytics events and an
 * await helper. setUp clears the bridge's non-final static fields and resumes the process
 * lifecycle, so each test starts as a new game process. initialize() answers the configurations
 * route with a config and calls the bridge's initialize with callbacks that append short text to
 * got. It then waits for the completion callback and for Vungle and Unity caching, or an
 * initialization failure. Tests assert on got for the game's callbacks and on posted for
 * analytics. stop() removes the banner and waits for the caches before ending the session.
 */
package com.beltatia.platform_unity.wildlife_ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static adsmanager.core.JoinedAds.await;
import static adsmanager.core.JoinedAds.config;

import adsmanager.core.JoinedAds;
import adsmanager.core.WildlifeAdsManager;
import adsmanager.core.api.IWildAdsMetadata;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.applovin.sdk.AppLovinSdk;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ads SDK as the game joins it: through WildlifeAdsUnityBridge, on the MAX stand-in and the ads configuration route. */
@RunWith(RobolectricTestRunner.class)
public class WildlifeAdsUnityBridgeTest {
    /**
     * Empty key and value arrays for calls that take custom parameters.
     */
    private static final String[] NONE = new String[0];
    /** The game's analytics, the recording server and the activity; the manager is the one that the bridge builds. */
    private final JoinedAds joined = new JoinedAds(config(""));
    private final Activity activity = joined.activity;
    private final List<String> posted = joined.posted;
    /**
     * The process lifecycle as a registry, so tests can send ON_STOP and ON_RESUME themselves.
     */
    private final LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
    /** What the game receives through its callbacks. */
    private final List<String> got = new CopyOnWriteArrayList<>();
    /**
     * What the game's evaluate callback answers; one test sets it false to refuse a display.
     */
    private boolean allowDisplay = true;

    @Before
    public void setUp() throws Exception {
        // The bridge is one object per process: each test starts it afresh, as a new game process would.
        for (Field field : WildlifeAdsUnityBridge.class.getDeclaredFields()) {
            // Final fields are left alone. Boolean fields are reset to false and every other field
            // to null.
            if (!Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? false : null);
            }
        }
        // The bridge takes the game's activity from UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = activity;
        // Resuming the process puts the app in the foreground before anything starts.
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @After
    public void stop() throws Exception {
        // The caches refill and the banner goes before the session ends, so that nothing of it reaches the next test's analytics.
        WildlifeAdsUnityBridge.destroyBanner();
        // Waiting ends on an initialization failure, a bridge that was never initialized, or both
        // test ad units loaded again.
        await(() -> reported("ads:initialization-fail") || manager() == null
                || WildlifeAdsUnityBridge.isInterstitialAdUnitLoaded("Vungle:12.5") && WildlifeAdsUnityBridge.isRewardedAdUnitLoaded("Unity:20"));
        // The manager the bridge built is handed to JoinedAds so that stop() can end its session.
        joined.ads = manager();
        joined.stop();
    }

    /**
     * Prefix match on got, so callers can check an event without its variable tail.
     */
    private boolean received(String event) {
        return got.stream().anyMatch(s -> s.startsWith(event));
    }

    /**
     * Prefix match on the posted analytics events.
     */
    private boolean reported(String event) {
        return posted.stream().anyMatch(s -> s.startsWith(event));
    }

    /** The game's initialize, with the ads configuration route answering {@code config}; returns once the game's callback ran. */
    private void initialize(String config) {
        // Later config requests reuse this route, so the player-id refetch gets the same config.
        joined.server.route("/v1/configurations", 200, config);
        // A one-element array, so the completion lambda can set a flag the test reads.
        boolean[] done = {false};
        // Each callback appends a tag and the fields the tests check: the cached unit, the
        // displayed placement, the failure code and placement, the rewarded placement and the
        // shown banner's placement and unit. evaluate also records type and placement and answers
        // allowDisplay.
        WildlifeAdsUnityBridge.initialize("tennis", "production", JoinedAds.PLAYER,
                (m, floor, network, n, revenue, precision, unit, keys, values, type, served, creative) -> got.add("cached " + unit),
                null, null,
                (m, revenue, placement, type, opportunity, strategy, i, r, shown) -> got.add("displayed " + placement),
                (code, message, m, revenue, placement, type, o, s, i, r, d) -> got.add("displayFailed " + code + " " + placement),
                (m, revenue, placement, type, o, s, i, r, d) -> got.add("rewarded " + placement),
                null, null,
                (code, message, placement) -> got.add("bannerFailed " + code + " " + placement),
                (m, f, name, n, r, p, unit, k, v, t, s, c, placement, cw, ch, cwp, chp, dw, dh, dwp, dhp, x, y, xp, yp) ->
                        got.add("bannerShown " + placement + " " + unit),
                null,
                (type, placement) -> {
                    got.add("evaluate " + type + " " + placement);
                    return allowDisplay;
                },
                false, 5000, () -> done[0] = true);
        await(() -> done[0]);
        // Both test units cached, or the session refused.
        await(() -> received("cached Vungle") && received("cached Unity") || reported("ads:initialization-fail"));
    }

    /**
     * The show result as seen by the game: success with the placement and the shown string, or
     * error with its code.
     */
    private IAdCallbacks.DisplayedCallback shown() {
        return new IAdCallbacks.DisplayedCallback() {
            @Override
            public void onSuccess(String placement, int m, double revenue, int type, String o, String s, String i, String r, String shown) {
                got.add("shown " + placement + " " + shown);
            }

            @Override
            public void onError(String placement, int m, double revenue, int type, String o, String s, String i, String r, String shown,
                                int code, String message) {
                got.add("showError " + placement + " " + code);
            }
        };
    }

    private void showInterstitial(String placement) {
        // Returns only once the interstitial is closed or its show failed.
        WildlifeAdsUnityBridge.showInterstitialAd(placement, null, (p, m, r, t, o, s, i, rw, d) -> got.add("closed " + p),
                shown(), NONE, NONE, 0, 0);
        await(() -> received("closed " + placement) || received("showError " + placement));
    }

    /**
     * Reads the bridge's private static manager by reflection; a reflection failure becomes an
     * AssertionError so the test fails.
     */
    private static WildlifeAdsManager manager() {
        try {
            Field field = WildlifeAdsUnityBridge.class.getDeclaredField("wildlifeAdsManager");
            field.setAccessible(true);
            return (WildlifeAdsManager) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void initializeReplaysWhatTheGameSetBeforeAndStartsMediation() throws Exception {
        long begun = System.currentTimeMillis();
        // Metadata, consent and parameters set before initialize must be replayed once it runs.
        WildlifeAdsUnityBridge.setMetadata(false, 499, "tutorial", "2024-01-02T03:04:05Z", "rookies", "i|level|7", "tier|gold");
        WildlifeAdsUnityBridge.setUserConsent(true);
        WildlifeAdsUnityBridge.setCustomEventParams(new String[]{"club", ""}, new String[]{"north", "dropped"}, 2);
        WildlifeAdsUnityBridge.setConfigParams(new String[]{"attribution_source"}, new String[]{"store"}, 1);
        WildlifeAdsUnityBridge.setCreativeIds(new String[]{"creative-1"});
        WildlifeAdsUnityBridge.startCachingVideoAds();
        WildlifeAdsUnityBridge.setOfflineBypassListener((bypassing, airplane, wifi, mobile, network, trigger) -> got.add("offline"));
        // No interstitial unit ids exist before initialization.
        assertEquals("", WildlifeAdsUnityBridge.getInterstitialAdUnitIds());

        initialize(config(""));
        // The config params lead the query, followed by the project, the player and the metadata
        // as user_metadata_ fields.
        String query = joined.server.requests("/v1/configurations").get(0).query;
        assertTrue(query, query.startsWith("attribution_source=store&project=tennis&") && query.contains("player_id=" + JoinedAds.PLAYER)
                && query.contains("user_metadata_player_funnel_step=tutorial") && query.contains("user_metadata_level=7"));
        assertEquals(Map.of("tier", "gold"), manager().getMetadata().getPlayerSegment());
        assertTrue(posted.toString(), reported("ads:user-consent-update{") && posted.toString().contains("club=north"));
        assertTrue(reported("ads:initialization-success"));
        // Takes the number after initialization_duration= from the event text with a regex. The
        // duration can be at most the time elapsed since begun.
        long duration = Long.parseLong(joined.posted("ads:initialization-success").get(0).replaceAll(".*[{ ]initialization_duration=(-?\\d+).*", "$1"));
        assertTrue(duration + " ms", duration >= 0 && duration <= System.currentTimeMillis() - begun);
        assertTrue(got.toString(), received("cached Vungle:12.5") && received("cached Unity:20"));
        assertEquals("Vungle:12.5", WildlifeAdsUnityBridge.getInterstitialAdUnitIds());
        boolean[] mediation = {false};
        // Mediation starts only after the bridge is initialized.
        WildlifeAdsUnityBridge.initializeMediation(() -> mediation[0] = true);
        await(() -> mediation[0]);
        assertTrue(mediation[0]);
    }

    @Test
    public void beforeInitAndInARefusedSessionTheGameIsAnswered() throws Exception {
        // Before initialize, a show is answered at once with error -1.
        showInterstitial("menu");
        assertEquals(List.of("showError menu -1"), got);
        // The offline bypass status is available before initialization as a "|"-joined string.
        assertEquals("false|false|true|true|true|query", WildlifeAdsUnityBridge.getOfflineBypassStatus());
        assertFalse(WildlifeAdsUnityBridge.evaluateShowRewardedButtonOpportunity("chest"));
        // With no session, no opportunity id is created.
        assertEquals("", WildlifeAdsUnityBridge.createAdOpportunity(1, "menu", NONE, NONE, 0));
        // A hosted banner before initialize fails with code 10.
        WildlifeAdsUnityBridge.showHostedBanner("shop", 0, 0, 1, 0.1, (code, message, placement) -> got.add("hostedError " + code));
        assertTrue(received("hostedError 10"));

        // The served config turns the SDK off for this session: initialize completes, and every show is refused.
        initialize(config(",\"enabled\":false"));
        assertTrue(reported("ads:initialization-fail"));
        assertFalse(received("cached"));
        got.clear();
        showInterstitial("menu");
        assertTrue(got.toString(), received("showError menu 22"));
    }

    @Test
    public void interstitialAndRewardedAdsReachTheGame() throws Exception {
        initialize(config(""));
        showInterstitial("menu");
        assertTrue(got.toString(), received("evaluate 1 menu") && received("displayed menu") && received("closed menu"));
        // The shown string describes the cached Vungle unit. Only its prefix up to "vungle-" is
        // fixed, because received() matches by startsWith.
        assertTrue(got.toString(), received("shown menu 1|null|Vungle|31|0.0125|exact|Vungle:12.5|1|-1|vungle-"));

        // Rewarded shows are evaluated with type 0, interstitials with type 1. The custom pair
        // chest_size=big travels into the view-opportunity event.
        WildlifeAdsUnityBridge.showRewardedAd("chest", null, (p, m, r, t, o, s, i, rw, d) -> got.add("reward " + p),
                (p, m, r, t, o, s, i, rw, d) -> got.add("closed " + p), shown(), new String[]{"chest_size"}, new String[]{"big"}, 1, 0);
        await(() -> received("closed chest"));
        assertTrue(got.toString(), received("evaluate 0 chest") && received("reward chest") && received("rewarded chest"));
        assertTrue(posted.toString(), posted.stream().anyMatch(e -> e.startsWith("ads:view-opportunity{") && e.contains("chest_size=big")));
    }

    @Test
    public void placementRulesAndTheGamesRefusalWithholdTheAd() throws Exception {
        initialize(config(""));
        // The game's refusal through evaluate gives error 23 and no display.
        allowDisplay = false;
        showInterstitial("menu");
        assertTrue(got.toString(), received("evaluate 1 menu") && received("showError menu 23") && !received("displayed"));

        // A paying user gets no interstitial (the default placement rule); the game is not even asked.
        WildlifeAdsUnityBridge.setMetadata(true, 999, null, null, null, null, null);
        got.clear();
        showInterstitial("menu");
        assertEquals(List.of("displayFailed 7 menu", "showError menu 7"), got);
    }

    @Test
    public void bannersShowMoveAndGo() throws Exception {
        // The "off" placement is disabled in the served config, so its hosted banner must fail.
        initialize(config(",\"bannerPlacementConfigs\":{\"off\":{\"enabled\":false}}"));
        WildlifeAdsUnityBridge.showBanner(3);
        // Waits until the banner reports a size with height 50 at index 5.
        await(() -> WildlifeAdsUnityBridge.getDisplayedBannerSize().length > 0 && WildlifeAdsUnityBridge.getDisplayedBannerSize()[5] == 50);
        double[] size = WildlifeAdsUnityBridge.getDisplayedBannerSize();
        assertTrue(received("bannerShown global-banner Meta:3"));
        // Indices 4 to 7 hold 320 by 50 twice.
        assertArrayEquals(new double[]{320, 50, 320, 50}, new double[]{size[4], size[5], size[6], size[7]}, 0);
        WildlifeAdsUnityBridge.hideBanner();
        WildlifeAdsUnityBridge.destroyBanner();
        await(() -> WildlifeAdsUnityBridge.getDisplayedBannerSize().length == 0);
        assertEquals(0, WildlifeAdsUnityBridge.getDisplayedBannerSize().length);

        // A hosted banner in the frame the game gives, as fractions of its view.
        WildlifeAdsUnityBridge.showHostedBanner("shop", 0.25, 0.5, 0.5, 0.1, (code, message, placement) -> got.add("hostedError " + code));
        WildlifeAdsUnityBridge.showHostedBanner("off", 0, 0, 1, 0.1, (code, message, placement) -> got.add("hostedError " + code + " " + placement));
        await(() -> WildlifeAdsUnityBridge.getDisplayedHostedBannerSize("shop").length > 0 && received("hostedError"));
        assertTrue(received("bannerShown shop Meta:3"));
        // Index 6 is half the content view's width, within one pixel, matching the 0.5 width
        // fraction.
        assertEquals(0.5 * activity.findViewById(android.R.id.content).getWidth(), WildlifeAdsUnityBridge.getDisplayedHostedBannerSize("shop")[6], 1);
        // Only the disabled "off" placement fails, with code 0.
        assertEquals(List.of("hostedError 0 off"), got.stream().filter(s -> s.startsWith("hostedError")).toList());
        WildlifeAdsUnityBridge.destroyHostedBanner("shop");
        await(() -> WildlifeAdsUnityBridge.getDisplayedHostedBannerSize("shop").length == 0);
        assertEquals(0, WildlifeAdsUnityBridge.getDisplayedHostedBannerSize("shop").length);
    }

    @Test
    public void queriesAnswerFromTheCacheAndTheCaps() throws Exception {
        // Before initialize no cap is known, so the maximum is 0.
        assertEquals(0, WildlifeAdsUnityBridge.getMaxViews("menu", 1));
        // "menu" is capped at three impressions a day, with no interval between them.
        initialize(config(",\"interstitialPlacementConfigs\":{\"menu\":{\"maxImpressionsPerDay\":3,\"maxImpressionsPerDayEnabled\":true,"
                + "\"minIntervalBetweenImpressions\":0}}"));
        assertEquals("Unity:20", WildlifeAdsUnityBridge.getRewardedAdUnitIds());
        assertTrue(WildlifeAdsUnityBridge.getPrioritizedRewardedAds().startsWith("1|null|Unity|33|0.02|exact|Unity:20|0|-1|"));
        assertTrue(WildlifeAdsUnityBridge.isInterstitialAdUnitLoaded("Vungle:12.5") && WildlifeAdsUnityBridge.isRewardedAdUnitLoaded("Unity:20"));
        assertFalse(WildlifeAdsUnityBridge.isRewardedAdUnitLoaded("Vungle:12.5"));
        // Fill checks the cache for the placement's type: Vungle for interstitials, Unity for
        // rewarded.
        assertTrue(WildlifeAdsUnityBridge.checkInterstitialAdFill("menu") && WildlifeAdsUnityBridge.checkRewardedAdFill("chest"));
        // The configured high value is 1 USD by default; the game may ask for less.
        assertFalse(WildlifeAdsUnityBridge.hasHighValueAdCached());
        assertTrue(WildlifeAdsUnityBridge.hasHighValueAdCached(0.01));
        assertTrue(WildlifeAdsUnityBridge.isMaxImpressionsPerDayEnabled("menu", 1));
        assertEquals(3, WildlifeAdsUnityBridge.getMaxViews("menu", 1));
        showInterstitial("menu");
        // One show against the cap of 3 leaves 2.
        assertEquals(2, WildlifeAdsUnityBridge.getRemainingViews("menu", 1));
        int reset = WildlifeAdsUnityBridge.getSecondsToResetImpressionCount("menu");
        // The reset time lies within a day: above 0 and at most 86400 seconds.
        assertTrue(String.valueOf(reset), reset > 0 && reset <= 86400);
        assertTrue(WildlifeAdsUnityBridge.evaluateShowRewardedButtonOpportunity("chest"));
    }

    @Test
    public void reportingReachesAnalyticsAndMediation() throws Exception {
        initialize(config(""));
        WildlifeAdsUnityBridge.reportRewardedButtonAnalytics("chest");
        String opportunity = WildlifeAdsUnityBridge.createAdOpportunity(0, "chest", new String[]{"origin"}, new String[]{"shop"}, 1);
        // A failure logged for an opportunity is reported with that opportunity's id and the
        // reason.
        WildlifeAdsUnityBridge.logOpportunityFailed("chest", 0, "player left", opportunity);
        WildlifeAdsUnityBridge.logCustomImpression("house-1", "EUR", "direct", "HouseAds", false, 0.5, true, "exact",
                new String[]{"campaign"}, new String[]{"spring"}, 1);
        WildlifeAdsUnityBridge.trackAppEvent("level_up", new String[]{"level"}, new String[]{"8"}, 1);
        // The consent change is posted with user_consent=false.
        WildlifeAdsUnityBridge.setUserConsent(false);
        // Excluding "club" before setting it keeps club out of the second rewarded-button view
        // event.
        WildlifeAdsUnityBridge.setExcludedEventParams(new String[]{"club"});
        WildlifeAdsUnityBridge.setCustomEventParams(new String[]{"club"}, new String[]{"north"}, 1);
        WildlifeAdsUnityBridge.reportRewardedButtonAnalytics("chest");
        String events = posted.toString();
        assertTrue(events, reported("ads:rewarded-button-view-start{") && reported("ads:view-opportunity{"));
        assertTrue(events, posted.stream().anyMatch(e -> e.startsWith("ads:view-opportunity-fail{") && e.contains(opportunity)
                && e.contains("player left")));
        assertTrue(events, posted.stream().anyMatch(e -> e.startsWith("ads:custom-impression{") && e.contains("HouseAds")
                && e.contains("house-1") && e.contains("EUR")));
        assertTrue(events, reported("ads:user-consent-update{user_consent=false"));
        assertFalse(events, joined.posted("ads:rewarded-button-view-start").get(1).contains("club"));
        assertTrue(events, joined.posted("ads:rewarded-button-view-start").get(1).contains("placement=chest"));
        // trackAppEvent also reaches AppLovin's event service as "name {key=value}".
        assertTrue(AppLovinSdk.getInstance(activity).getEventService().getTrackedEvents().contains("level_up {level=8}"));

        // A new player id fetches the player's config.
        WildlifeAdsUnityBridge.updatePlayerId("0b7e3c1a-5d2f-4e8a-9c6b-1a2b3c4d5e6f");
        await(() -> joined.server.requests("/v1/configurations").size() > 1);
        assertTrue(joined.server.requests("/v1/configurations").get(1).query.contains("player_id=0b7e3c1a-5d2f-4e8a-9c6b-1a2b3c4d5e6f"));
    }

    @Test
    public void metadataLinesParseWithTheirEscapes() throws Exception {
        initialize(config(""));
        // Each metadata line is type|key|value. The string, double, bool and timestamp lines
        // survive, with \| and \n unescaped in the string. The bad int, the unknown type, the line
        // without separators and the line with an extra part are dropped, as are the empty funnel
        // fields and the unparseable date.
        WildlifeAdsUnityBridge.setMetadata(false, 0, "", "not a date", "", "s|club|North\\|South\\nEast\nd|rating|4.5\nb|pro|true\n"
                + "i|level|x\nt|joined|2024-01-02T03:04:05Z\nbroken line\nq|unknown|tag\ns|a|b|c", "tier|gold\\\\silver\nbad");
        IWildAdsMetadata metadata = manager().getMetadata();
        assertEquals(Map.of("paying_user", "false", "iap_total_spend_usd_cents", "0", "club", "North|South\nEast",
                "rating", "4.5", "pro", "true", "joined", "2024-01-02T03:04:05Z"), metadata.toDictionary());
        // In the segment, \\ unescapes to one backslash, and the line without "|" is dropped.
        assertEquals(Map.of("tier", "gold\\silver"), metadata.getPlayerSegment());
    }

    @Test
    public void offlineBypassIdleAndBackFromBackground() throws Exception {
        WildlifeAdsUnityBridge.setOfflineBypassListener((bypassing, airplane, wifi, mobile, network, trigger) ->
                got.add("offline " + bypassing + " " + network));
        // Grace of 1 s for offline bypass. The "idle" placement fires after 2 s without input, and
        // "back" after at least 1 s in the background.
        initialize(config(",\"offlineBypassConfig\":{\"enabled\":true,\"graceSeconds\":1,\"internetOnly\":true,\"showBlockingPopup\":false},"
                + "\"interstitialPlacementConfigs\":{\"idle\":{\"triggerWhenIdle\":true,\"idleSeconds\":2,\"minIntervalBetweenImpressions\":0},"
                + "\"back\":{\"triggerWhenBackFromBackground\":true,\"minTimeOnBackground\":1,\"minIntervalBetweenImpressions\":0}}"));
        // The player leaves the game alone: the idle interstitial plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> received("displayed idle"));
        assertTrue(got.toString(), received("displayed idle"));

        // Back from more than a second in the background: the interstitial for that.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // 1.1 s in the background exceeds the 1 s minimum.
        Thread.sleep(1100);
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        await(() -> received("displayed back"));
        assertTrue(got.toString(), received("displayed back"));

        // The connection goes: after the grace time the game hears that ads are bypassed.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> received("offline true"));
        // The listener reports bypassing true and network false.
        assertTrue(got.toString(), received("offline true false"));
        assertTrue(WildlifeAdsUnityBridge.getOfflineBypassStatus().startsWith("true|"));
    }

    @Test
    public void debugViewLogLevelAndDevice() throws Exception {
        WildlifeAdsUnityBridge.showDebugView();
        // Before initialize the debug view does not open.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // With log level DEBUG in the config, the debug view opens as DebugConsoleScreen.
        initialize(config(",\"logLevel\":\"DEBUG\""));
        WildlifeAdsUnityBridge.showDebugView();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("adsmanager.core.debug.DebugConsoleScreen", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("DEBUG", WildlifeAdsUnityBridge.getLogLevel());
        assertEquals("phone", WildlifeAdsUnityBridge.getDeviceFormFactor());
    }
}
