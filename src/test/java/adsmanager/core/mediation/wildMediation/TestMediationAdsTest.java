/*
 * Loads and shows two test ad formats on a Robolectric activity: an HTML interstitial rendered in
 * a dialog's WebView, and a headless rewarded ad that runs on a timer. Loads report through a
 * hand-made continuation into results, and listener callbacks append short strings to events, so
 * each test checks ordering by comparing lists; time moves only when idle advances the main
 * looper.
 */
package adsmanager.core.mediation.wildMediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adsmanager.core.api.AdError;
import adsmanager.core.configuration.AdUnitConfig;
import adsmanager.core.configuration.WildAdUnitConfig;
import adsmanager.core.mediation.CreativeBlock;
import adsmanager.core.mediation.IWildFullScreenAd;
import adsmanager.core.mediation.IWildFullScreenAdListener;
import adsmanager.core.mediation.WildAdInfo;
import adsmanager.core.mediation.headless.HeadlessRewardedAdapter;
import adsmanager.core.utils.AdResult;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.serialization.json.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TestMediationAdsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();
    /**
     * Raw resumeWith values in order of completion, shared by every load in one test, so a second
     * load's outcome lands at index 1.
     */
    private final List<Object> results = new ArrayList<>();

    private static WildAdUnitConfig unit(String json) {
        return Json.Default.decodeFromString(WildAdUnitConfig.Companion.serializer(), json);
    }

    private void load(IWildFullScreenAd ad) {
        // The continuation takes the place of a coroutine caller: load suspends and later resumes
        // it with an AdResult, which is recorded unchanged.
        ad.load(new Continuation<AdResult<WildAdInfo>>() {
            public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            public void resumeWith(Object result) { results.add(result); }
        });
    }

    /**
     * Only click, close, reward, display and display-failure are recorded; load, paid-impression
     * and creative-block callbacks are ignored.
     */
    private final IWildFullScreenAdListener listener = new IWildFullScreenAdListener() {
        public void onAdLoaded(WildAdInfo info) { }
        public void onAdClicked(WildAdInfo info) { events.add("clicked"); }
        public void onAdImpressionPaid(WildAdInfo info) { }
        public void onAdClosed(WildAdInfo info) { events.add("closed"); }
        public void onAdRewarded(WildAdInfo info) { events.add("rewarded"); }
        public void onAdDisplayed(WildAdInfo info, boolean autoReloaded) { events.add("displayed " + info.getAdNetworkName()); }
        public void onAdDisplayFailed(AdError e, WildAdInfo info) { events.add("failed " + e.getClass().getSimpleName()); }
        public void onCreativeBlocked(CreativeBlock block, WildAdInfo info) { }
    };

    /**
     * Depth-first search of a view tree for the first WebView, returning null when there is none.
     */
    private static WebView webViewIn(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void idle(long ms) {
        // Runs the main-looper tasks due within ms of paused Robolectric time, which is how load
        // and show delays elapse in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void anHtmlInterstitialLoadsShowsInADialogAndClosesFromThePage() {
        WildAdUnitConfig config = unit("{\"adUnitId\":\"test-int\",\"adType\":\"interstitial\",\"networkName\":\"htmlNetwork\"}");
        WildInterstitialAdapter ad = new WildInterstitialAdapter(new AdUnitConfig("test-int", true, true, false, false),
                config, new WildInterstitialAd(config), activity);
        load(ad);
        idle(100);
        // One result after 100 ms shows the load finished within that time.
        assertEquals(1, results.size());
        assertTrue(ad.isReady());
        ad.show(listener, "level_end", activity);
        // Showing marks the ad as shown at once; the displayed callback arrives only after the
        // looper runs.
        assertTrue(ad.isBeingShown());
        idle(100);
        assertEquals(List.of("displayed htmlNetwork"), events);
        WebView page = webViewIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The page's JavaScript bridge is registered under the name Android; calling it directly
        // plays the part of the page's script.
        WildInterstitialAd.AdInterface bridge = (WildInterstitialAd.AdInterface) shadowOf(page).getJavascriptInterface("Android");
        bridge.onAdClicked(0);
        bridge.closeAd();
        // Idling for zero runs the tasks already due, which deliver the click and close callbacks.
        idle(0);
        assertEquals(List.of("displayed htmlNetwork", "clicked", "closed"), events);
        // After closing, the ad is neither ready nor shown, so it needs another load before it can
        // show again.
        assertFalse(ad.isReady());
        assertFalse(ad.isBeingShown());
    }

    @Test
    public void aHeadlessRewardedAdPlaysForItsDurationThenRewardsAndCloses() {
        // With no delay before showing, the ad plays for the configured 500 ms.
        WildAdUnitConfig config = unit("{\"adUnitId\":\"rv\",\"adType\":\"rewardedVideo\",\"shouldDelayShow\":false,\"showDurationMs\":500}");
        HeadlessRewardedAdapter ad = new HeadlessRewardedAdapter(new AdUnitConfig("rv", true, true, false, false), config,
                CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()));
        load(ad);
        idle(100);
        assertTrue(ad.isReady());
        ad.show(listener, "shop", activity);
        idle(499);
        // One millisecond before the 500 ms end only the display is heard; the config names no
        // network and the event reports testNetwork.
        assertEquals(List.of("displayed testNetwork"), events);
        idle(1);
        // At 500 ms the reward comes before the close.
        assertEquals(List.of("displayed testNetwork", "rewarded", "closed"), events);
        assertFalse(ad.isReady());

        WildAdUnitConfig failing = unit("{\"adUnitId\":\"rv2\",\"adType\":\"rewardedVideo\",\"shouldFailLoad\":true}");
        HeadlessRewardedAdapter broken = new HeadlessRewardedAdapter(new AdUnitConfig("rv2", true, true, false, false), failing,
                CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()));
        load(broken);
        idle(100);
        // A load configured to fail resumes with a Failure and keeps the error for later reading.
        assertTrue(results.get(1).toString(), results.get(1) instanceof AdResult.Failure);
        assertTrue(broken.getLastLoadError() instanceof AdError.FailedToLoad);
    }
}
