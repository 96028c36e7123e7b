/*
 * Checks where the SDK's ad analytics go. The first case runs a whole interstitial show through
 * JoinedAds. It then looks for the show's events in the game's analytics, a paid ad_impression in
 * Firebase, revenue in Singular, and a Crashlytics key and log line. The second case makes the
 * first stack attempt fail as though a class were missing, and checks that the builder falls back
 * to the platform wrapper.
 */
package adsmanager.core.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adsmanager.core.JoinedAds;
import adsmanager.core.api.AdError;
import adsmanager.core.api.IPlatformWrapper;
import adsmanager.core.api.PlatformWrapperBuilder;
import adsmanager.core.platform.WLPPlatformWrapper;

import android.app.Activity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.singular.sdk.Singular;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsReporterTest {
    @Test
    public void theAdEventsReachTheGamesAnalyticsAndAPaidImpressionFirebaseSingularAndTheCrashLog() throws Exception {
        JoinedAds joined = new JoinedAds(JoinedAds.config(""));
        joined.start();
        // Sizes taken before the show, so the later checks look only at entries this show added.
        int firebase = FirebaseAnalytics.events.size();
        int singular = Singular.adRevenues.size();
        List<AdError> finished = new ArrayList<>();
        joined.ads.showInterstitialAd("menu", null, null, null, Map.of(), 0L, (data, error) -> {
            finished.add(error);
            return Unit.INSTANCE;
        });
        // The callback runs once the show has ended; a null error means it succeeded.
        JoinedAds.await(() -> finished.size() == 1);
        assertEquals(null, finished.get(0));

        assertTrue(joined.posted("ads:initialization-success").get(0).contains("analytics_stack=TOPAZ"));
        assertTrue(joined.posted("ads:view-close").get(0).contains("placement=menu"));
        FirebaseAnalytics.Event impression = FirebaseAnalytics.events.subList(firebase, FirebaseAnalytics.events.size()).stream()
                .filter(event -> "Vungle".equals(event.params.getString("ad_source"))).findFirst().get();
        assertEquals("ad_impression", impression.name);
        // The interstitial unit id is Vungle:12.5, a CPM of 12.5, so one impression is worth 12.5
        // / 1000 = 0.0125.
        assertEquals(0.0125, impression.params.getDouble("value"), 1e-9);
        assertTrue(Singular.adRevenues.subList(singular, Singular.adRevenues.size()).toString().contains("Vungle 0.0125 USD"));
        assertEquals(JoinedAds.PLAYER, FirebaseCrashlytics.customKeys.get("wild_ads_user_id"));
        assertTrue(FirebaseCrashlytics.logs.stream().anyMatch(line -> line.startsWith("[wild-ads] ads:view-close ")));
        joined.stop();
    }

    @Test
    public void withoutTheOlderAnalyticsTheBuilderBindsThePlatformStack() {
        PlatformWrapperBuilder.Companion builder = PlatformWrapperBuilder.Companion;
        List<PlatformWrapperBuilder.Companion.StackAttempt> attempts = new ArrayList<>(builder.getDefaultAttempts$core_release());
        // Attempt 0 is replaced with one that throws NoClassDefFoundError. The builder has to
        // catch this and try the next attempt.
        attempts.set(0, new PlatformWrapperBuilder.Companion.StackAttempt("TOPAZ", activity -> {
            throw new NoClassDefFoundError("com/eldatec/libs/analytics/AnalyticsManager");
        }));
        IPlatformWrapper wrapper = builder.build$core_release(Robolectric.buildActivity(Activity.class).get(), attempts);
        assertTrue(wrapper instanceof WLPPlatformWrapper);
        // analyticsStackName reports the stack bound through the fallback, PLATFORM.
        assertEquals("PLATFORM", builder.analyticsStackName(wrapper));
    }
}
