/*
 * Runs the ad quality kit under Robolectric with an injected clock, an inline executor and
 * main-thread hooks. Each analytics event name and its parameters are recorded in two parallel
 * lists. One case shows a full-screen ad whose WebView page script names the advertised app, then
 * closes the ad and checks the session summary. Another builds the summary straight from counted
 * navigations. The last checks when redirects from a banner that was not tapped are blocked and
 * when they are let through.
 */
package adsmanager.core.adqualitykit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adsmanager.core.adqualitykit.config.DefaultAdQualityConfigurationProvider;
import adsmanager.core.adqualitykit.models.AdQualityAdType;
import adsmanager.core.adqualitykit.models.AdQualityInfo;
import adsmanager.core.adqualitykit.monitors.MainThread;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdQualityManagerTest {
    private final List<String> events = new ArrayList<>();
    private final List<Map<String, ?>> params = new ArrayList<>();
    /**
     * The clock the manager reads. It is a one-element array so a test can move time forward in
     * place while the lambda keeps reading it.
     */
    private final long[] now = {10_000L};

    /** The kit as the SDK runs it, with its processing queue run inline and the system activity-start hook left alone. */
    private AdQualityManager manager(DefaultAdQualityConfigurationProvider config) {
        AdQualityManager manager = new AdQualityManager(Runnable::run, MainThread.Android.INSTANCE, () -> now[0],
                () -> Unit.INSTANCE, onStart -> true);
        manager.setConfigurationProvider(config);
        manager.setAnalyticsHandler((name, values) -> {
            events.add(name);
            params.add(values);
        });
        return manager;
    }

    /**
     * events and params grow together, so the index of the newest event with this name also finds
     * its parameters. If the event never fired, lastIndexOf gives -1 and get throws, which fails
     * the test.
     */
    private Map<String, ?> last(String event) {
        return params.get(events.lastIndexOf(event));
    }

    @Test
    public void fullScreenAdPageNamesTheAdvertisedAppAndTheCloseReportsTheSession() {
        AdQualityManager manager = manager(new DefaultAdQualityConfigurationProvider() {
            @Override
            public boolean isAdvertiserReportingEnabled() {
                return true;
            }
        });
        Activity game = Robolectric.setupActivity(Activity.class);
        manager.setupMonitoring(game);
        ActivityController<Activity> ad = Robolectric.buildActivity(Activity.class).create();
        WebView page = new WebView(ad.get());
        ad.get().setContentView(page);
        // The ad activity is started, resumed and made visible, and the looper is idled, before
        // monitoring begins, so its WebView is already on screen.
        ad.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();

        // A full-screen ad is monitored with the game activity and no banner view.
        manager.monitorAd("int-1", AdQualityAdType.INTERSTITIAL, "AppLovin", Map.of("placement", "level_end"), game, null);
        // The page script's answer, as the WebView hands it back: a JSON string.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"CLICK: https://ads.example.com/c?u=https%3A%2F%2F"
                + "puzzle.example.com%2Fhome | LINK: https://play.google.com/store/apps/details?id=com.example.puzzle\"");
        // The store link's id parameter becomes app_store_id, and the source is labelled
        // HTML_URL_Full.
        assertEquals("com.example.puzzle", last("ads:quality:advertised-app-found").get("app_store_id"));
        assertEquals("HTML_URL_Full", last("ads:quality:advertised-app-found").get("extraction_source"));

        // The clock reads 10,000 ms at monitorAd and 13,500 ms at the close, so the summary's
        // duration is 3.5 seconds.
        now[0] += 3_500L;
        manager.recordAdClosed("int-1", null);
        Map<String, ?> summary = last("ads:quality");
        assertEquals("com.example.puzzle", summary.get("app_store_id_0"));
        // The domain is the host of the encoded u parameter inside the click link, not the click's
        // own host, ads.example.com.
        assertEquals("puzzle.example.com", summary.get("advertiser_domain"));
        assertEquals("level_end", summary.get("placement"));
        assertEquals(3.5, summary.get("duration"));
    }

    @Test
    public void theSummaryCountsStoreOverlaysAmongStoreInteractions() {
        // The ad info is built directly, with no manager, so the counts below are the only input
        // to the summary.
        AdQualityInfo info = new AdQualityInfo("int-1", AdQualityAdType.INTERSTITIAL, "AppLovin", null, 0L);
        info.countExternalNavigation("com.example.puzzle");
        info.countOverlayPresentation("com.example.puzzle");
        Map<String, Object> summary = AdQualityAnalytics.Companion.buildQualityParameters(info, "");
        // One external navigation and one overlay for the same store id give a navigation total of
        // 1 but 2 store interactions, so overlays count as store interactions too.
        assertEquals(1, summary.get("external_navigations_total"));
        assertEquals(2, summary.get("store_interactions_total"));
    }

    @Test
    public void navigationFromAnUntappedBannerIsBlockedUntilTheBannerIsTapped() {
        AdQualityManager manager = manager(new DefaultAdQualityConfigurationProvider() {
            @Override
            public boolean isAutoRedirectDetectionEnabled() {
                return true;
            }

            @Override
            public boolean isAutoRedirectBlockingEnabled() {
                return true;
            }

            @Override
            public List<String> getAutoRedirectBlocklistPatterns() {
                return List.of("tracker\\.example");
            }

            @Override
            public List<String> getAutoRedirectAllowlistPatterns() {
                return List.of("tracker\\.example/allowed");
            }
        });
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        FrameLayout banner = new FrameLayout(game.get());
        // The 320 by 50 banner is the content of a focused window before monitorAd, so it is
        // attached and has a window when monitoring starts.
        game.get().setContentView(banner, new ViewGroup.LayoutParams(320, 50));
        game.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        manager.monitorAd("ban-1", AdQualityAdType.BANNER, "Meta", Map.of("placement", "main_menu"), null, banner);
        shadowOf(Looper.getMainLooper()).idle();
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tracker.example/r?id=1"));

        // There has been no tap yet, the URL matches the blocklist pattern and blocking is on, so
        // the start is refused. The event reports blocked=true and the banner's placement.
        assertFalse(manager.onActivityStart(redirect));
        assertEquals(true, last("ads:quality:auto-redirect").get("blocked"));
        assertEquals("main_menu", last("ads:quality:auto-redirect").get("banner_placements"));
        // The allowlist rescues a blocklisted link.
        assertTrue(manager.onActivityStart(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tracker.example/allowed"))));

        // A tap on the banner makes its navigation the user's own.
        long t = SystemClock.uptimeMillis();
        // A touch down at 10,10 falls inside the banner's 320 by 50 bounds.
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(manager.onActivityStart(redirect));
        // Coming back to the game's window ends the click.
        game.windowFocusChanged(false);
        game.windowFocusChanged(true);
        // The window lost focus and then regained it, and only the regain ends the click, so the
        // same redirect is blocked again.
        assertFalse(manager.onActivityStart(redirect));
    }
}
