/*
 * Tests ImpressionSessionTracker, a shared singleton that follows the process lifecycle and reads
 * injected wall and monotonic clocks. The first test shows that time since the last full-screen
 * impression counts only foreground time, while the session's last-video timer uses wall time. The
 * second shows that the banner clock advances only while a banner is visible, the app is in the
 * foreground, and no pause reason is set.
 */
package adsmanager.core.mediation;

import static org.junit.Assert.assertEquals;

import adsmanager.core.api.AdType;
import adsmanager.core.mediation.strategies.AdStrategy;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImpressionSessionTrackerTest {
    /**
     * Under Robolectric the process lifecycle is a LifecycleRegistry, so the tests can push
     * ON_START and ON_STOP by hand.
     */
    private final LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
    /**
     * Read by the injected wall clock; tests set it before each step they measure.
     */
    private long wallMs;
    /**
     * Read by the injected monotonic clock that the banner timing uses.
     */
    private long monotonicMs;

    /** Registered with the process lifecycle as MediationController does, then started from a clean state. */
    private void startInTheBackground() {
        // The tracker is a singleton and the registry is shared between tests. Going through start
        // then stop and calling reset leaves every test in the background with clean counters.
        process.addObserver(ImpressionSessionTracker.INSTANCE);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        ImpressionSessionTracker.reset();
        // The clocks read the fields on each call, so assigning wallMs or monotonicMs moves time
        // for the tracker.
        ImpressionSessionTracker.setClock$core_release(() -> wallMs);
        ImpressionSessionTracker.setMonotonicClock$core_release(() -> monotonicMs);
    }

    @Test
    public void timeSinceTheLastImpressionCountsOnlyForegroundTime() {
        startInTheBackground();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        wallMs = 1_000;
        ImpressionSessionTracker.recordImpression(wallMs, AdType.INTERSTITIAL, AdStrategy.DEFAULT);
        ImpressionSessionTracker.countSessionView(AdType.INTERSTITIAL);
        wallMs = 3_000;
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        wallMs = 60_000;
        // In the background at 60 000 the value stays 2 000 (stop at 3 000 minus impression at 1
        // 000): background time is not counted.
        assertEquals(Long.valueOf(2_000), ImpressionSessionTracker.inAppMillisecondsSinceLastImpression());
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        wallMs = 61_000;
        // Back in the foreground from 60 000 to 61 000 adds 1 000, giving 3 000.
        assertEquals(Long.valueOf(3_000), ImpressionSessionTracker.inAppMillisecondsSinceLastImpression());
        // Uses wall time: 61 000 - 1 000 = 60 000, background included.
        assertEquals(60_000, ImpressionSessionTracker.millisecondsSinceSessionLastVideoImpression());
        assertEquals(1, ImpressionSessionTracker.sessionVideoViewCount());
    }

    @Test
    public void theBannerClockRunsOnlyWhileABannerIsVisibleInTheForeground() {
        startInTheBackground();
        Object banner = new Object();
        ImpressionSessionTracker.setBannerVisible(banner, true);
        // Recording revenue sets the point the banner clock measures from; the banner is visible
        // but the app is still in the background.
        ImpressionSessionTracker.recordBannerRevenue(0.001);
        monotonicMs = 10_000;
        assertEquals("paused in the background", 0.0, ImpressionSessionTracker.secondsSinceLastBanner(), 1e-9);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        monotonicMs = 20_000;
        ImpressionSessionTracker.setBannerPaused(ImpressionSessionTracker.BannerPause.FULL_SCREEN_AD, true);
        monotonicMs = 50_000;
        ImpressionSessionTracker.setBannerPaused(ImpressionSessionTracker.BannerPause.FULL_SCREEN_AD, false);
        monotonicMs = 55_000;
        ImpressionSessionTracker.setBannerVisible(banner, false);
        monotonicMs = 90_000;
        // Only foreground, visible, unpaused time counts: 10 000→20 000 gives 10 s and 50 000→55
        // 000 gives 5 s. The pause and the time after hiding add nothing, so the total is 15 s.
        assertEquals(15.0, ImpressionSessionTracker.secondsSinceLastBanner(), 1e-9);
    }
}
