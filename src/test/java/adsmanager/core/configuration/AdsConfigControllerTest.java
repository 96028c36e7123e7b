/*
 * Checks that a session whose configuration server is down runs on the copy an earlier session
 * left on disk. It also checks that a later return to the foreground brings in the server's config
 * again. Each JoinedAds plays one run, and stop clears the process-wide statics between runs.
 */
package adsmanager.core.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import adsmanager.core.JoinedAds;
import adsmanager.core.WildlifeAdsManager;
import adsmanager.core.api.AdType;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsConfigControllerTest {
    /** The menu interstitial's daily cap; the config waits 300 ms for the server when a copy is on disk. */
    private static String config(int menuCap) {
        return JoinedAds.config(",\"initConfig\":{\"configTimeoutMs\":300},\"interstitialPlacementConfigs\":{\"menu\":"
                + "{\"maxImpressionsPerDay\":" + menuCap + ",\"maxImpressionsPerDayEnabled\":true}}");
    }

    @Test
    public void withoutTheServerASessionRunsOnTheCopyOnDiskAndTakesTheServersConfigWhenItIsBack() throws Exception {
        JoinedAds first = new JoinedAds(config(3));
        first.start();
        first.stop();

        JoinedAds next = new JoinedAds(config(3));
        // A 503 makes the fetch fail, so the cap of 3 can only come from the stored copy, which
        // getCurrentSource confirms.
        next.server.route("/v1/configurations", 503, "");
        WildlifeAdsManager ads = next.start();
        assertEquals(3, ads.getMaxViews("menu", AdType.INTERSTITIAL));
        assertSame(ConfigSource.DISK_CACHE, ads.getConfigController$core_release().getCurrentSource());

        // The server is back; the game returns to the foreground, and the session recovers the server's config.
        next.server.route("/v1/configurations", 200, config(5));
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The test's process lifecycle is a LifecycleRegistry, so a stop followed by a start is
        // driven by hand as a return to the foreground.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        // Polls until the cap moves from 3 to 5, a value that only the server's new config
        // carries.
        JoinedAds.await(() -> ads.getMaxViews("menu", AdType.INTERSTITIAL) == 5);
        assertSame(ConfigSource.REMOTE, ads.getConfigController$core_release().getCurrentSource());
        next.stop();
    }
}
