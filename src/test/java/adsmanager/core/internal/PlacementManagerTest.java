/*
 * Tests PlacementManager's show rules on Robolectric with a proxy platform wrapper that answers
 * only isFirstSession. Each rule checked gives its own AdError type, and null means the placement
 * may show. Daily impression counts persist in SharedPreferences, so managers built later in the
 * same test see earlier counts. A changed daily refresh day resets those counts when the next
 * manager is built.
 */
package adsmanager.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import adsmanager.core.api.AdError;
import adsmanager.core.api.AdType;
import adsmanager.core.api.IPlatformWrapper;
import adsmanager.core.api.PlacementState;
import adsmanager.core.api.WildAdsMetadata;
import adsmanager.core.configuration.WildAdsConfig;
import adsmanager.core.internal.utils.DateChecker;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Proxy;

import kotlinx.serialization.json.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlacementManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The proxy reads this field on every call, so setting it changes what later managers see.
     */
    private boolean firstSession;
    /** The platform wrapper; the only answer that matters here is isFirstSession. */
    private final IPlatformWrapper platform = (IPlatformWrapper) Proxy.newProxyInstance(IPlatformWrapper.class.getClassLoader(),
            new Class<?>[]{IPlatformWrapper.class}, (proxy, method, args) ->
                    method.getName().equals("isFirstSession") ? (Object) firstSession : null);

    /**
     * Decodes a WildAdsConfig from JSON with the default serializer. The other tests in this
     * package reuse it.
     */
    static WildAdsConfig config(String json) {
        return Json.Default.decodeFromString(WildAdsConfig.Companion.serializer(), json);
    }

    private PlacementManager manager(String json) {
        // DateChecker is set up before each manager, since day rollover is detected from its
        // stored refresh day.
        DateChecker.initialize(app);
        // Every manager uses the same preferences file, which keeps the daily counts across
        // rebuilt managers within one test.
        PlacementManager manager = new PlacementManager(app, new MemoryMonitor(app), platform,
                app.getSharedPreferences("WildAds_PlacementManager", Context.MODE_PRIVATE));
        manager.onConfigurationChanged(config(json));
        return manager;
    }

    @Test
    public void theDailyCapCountsImpressionsAcrossRestartsUntilANewDay() {
        String json = "{\"interstitialPlacementConfigs\":{\"level_end\":{\"maxImpressionsPerDay\":2,\"maxImpressionsPerDayEnabled\":true}}}";
        PlacementManager manager = manager(json);
        // Null means every rule passes.
        assertNull(manager.canShowPlacement("level_end", AdType.INTERSTITIAL));
        manager.incrementImpressionCount("level_end");
        manager.incrementImpressionCount("level_end");
        // Two impressions reach maxImpressionsPerDay 2, so the third show is refused.
        assertTrue(manager.canShowPlacement("level_end", AdType.INTERSTITIAL) instanceof AdError.DailyLimitReached);
        PlacementState state = manager.getPlacementState("level_end", AdType.INTERSTITIAL);
        assertEquals(2, state.getDailyImpressionCount());
        // getPlacementState shows the same count and the failed daily rule.
        assertFalse(state.getPassesDailyLimitRule());

        // The count is kept on disk, so a restart on the same day is still capped...
        assertTrue(manager(json).canShowPlacement("level_end", AdType.INTERSTITIAL) instanceof AdError.DailyLimitReached);
        // ...until the day rolls over.
        app.getSharedPreferences("WildAds_Preferences", Context.MODE_PRIVATE).edit().putInt("WildAds_LastDailyRefreshDay", 20000101).commit();
        // The stored refresh day now differs from today, so this manager starts with the daily
        // count back at zero.
        PlacementManager nextDay = manager(json);
        assertNull(nextDay.canShowPlacement("level_end", AdType.INTERSTITIAL));
        assertEquals(0, nextDay.getPlacementState("level_end", AdType.INTERSTITIAL).getDailyImpressionCount());
        // The time left until the next day is never more than one day of seconds.
        assertTrue(DateChecker.getSecondsUntilNewDay() <= 86400);
    }

    @Test
    public void aNewDayAlsoFreesAPlacementOnTheGlobalConfigThatWasNotYetAskedFor() {
        // Only the global config sets the cap of 1, so menu has no config of its own.
        String json = "{\"globalInterstitialPlacementConfig\":{\"maxImpressionsPerDay\":1,\"maxImpressionsPerDayEnabled\":true}}";
        PlacementManager manager = manager(json);
        assertNull(manager.canShowPlacement("menu", AdType.INTERSTITIAL));
        // One impression of menu fills its cap of 1.
        manager.incrementImpressionCount("menu");
        app.getSharedPreferences("WildAds_Preferences", Context.MODE_PRIVATE).edit().putInt("WildAds_LastDailyRefreshDay", 20000101).commit();
        // A new manager on the changed day lets menu show again.
        assertNull(manager(json).canShowPlacement("menu", AdType.INTERSTITIAL));
    }

    @Test
    public void eachRuleRefusesWithItsOwnError() {
        // This manager never receives a configuration, so it refuses with ConfigNotReady.
        assertTrue(new PlacementManager(app, new MemoryMonitor(app), platform, app.getSharedPreferences("p", 0))
                .canShowPlacement("any", AdType.INTERSTITIAL) instanceof AdError.ConfigNotReady);
        assertTrue(manager("{\"interstitialPlacementConfigs\":{\"off\":{\"enabled\":false}}}")
                .canShowPlacement("off", AdType.INTERSTITIAL) instanceof AdError.DisabledPlacement);

        PlacementManager timed = manager("{\"globalInterstitialPlacementConfig\":{\"enableTimerBetweenImpressions\":true,\"minIntervalBetweenImpressions\":60}}");
        assertNull(timed.canShowPlacement("menu", AdType.INTERSTITIAL));
        // Closing an ad starts the 60 s interval, so an immediate second show breaks it.
        timed.adClosed("menu", AdType.INTERSTITIAL);
        assertTrue(timed.canShowPlacement("menu", AdType.INTERSTITIAL) instanceof AdError.BreaksIntervalRule);

        // Rewarded placements allow paying users by default; interstitials and banners do not.
        PlacementManager paying = manager("{}");
        WildAdsMetadata metadata = new WildAdsMetadata();
        metadata.setPayingUser(true);
        paying.setMetadata(metadata);
        assertTrue(paying.canShowPlacement("menu", AdType.INTERSTITIAL) instanceof AdError.BreaksPayingUserRule);
        assertTrue(paying.canShowBanner("bottom") instanceof AdError.BreaksPayingUserRule);
        // The same paying user is allowed on a rewarded placement with the empty config.
        assertNull(paying.canShowPlacement("chest", AdType.REWARDED));

        // The proxy now reports a first session. The placement disables that, so it is refused.
        firstSession = true;
        assertTrue(manager("{\"globalInterstitialPlacementConfig\":{\"enabledOnFirstSession\":false}}")
                .canShowPlacement("menu", AdType.INTERSTITIAL) instanceof AdError.BreaksFirstSessionRule);

        PlacementManager back = manager("{\"interstitialPlacementConfigs\":{\"resume\":{\"triggerWhenBackFromBackground\":true,\"minTimeOnBackground\":120}}}");
        // The app went to the background 30 s ago, less than the 120 s minimum.
        back.setBackgroundTimestamp$core_release(System.currentTimeMillis() - 30_000);
        assertTrue(back.canShowPlacement("resume", AdType.INTERSTITIAL) instanceof AdError.NotEnoughTimeInBackground);
        // 130 s in the background meets the 120 s minimum, so the show is allowed.
        back.setBackgroundTimestamp$core_release(System.currentTimeMillis() - 130_000);
        assertNull(back.canShowPlacement("resume", AdType.INTERSTITIAL));
    }
}
