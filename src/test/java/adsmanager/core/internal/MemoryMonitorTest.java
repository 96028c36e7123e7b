/*
 * Checks MemoryMonitor against a fixed ActivityManager.MemoryInfo set through the Robolectric
 * shadow. Show limits apply per ad type and only while memoryConfig is enabled. Total memory is
 * rounded to a device size before it is compared with the init minimum.
 */
package adsmanager.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adsmanager.core.api.AdType;
import adsmanager.core.configuration.WildAdsConfig;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemoryMonitorTest {
    /**
     * One megabyte in bytes, used to fill the MemoryInfo fields.
     */
    private static final long MB = 1024L * 1024L;

    @Test
    public void showsAndInitAreGatedByTheConfiguredMemoryOnlyWhenEnabled() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 512 * MB;
        info.totalMem = 2900 * MB;
        // The monitor reads these figures, 512 MB available and 2900 MB total, from the shadowed
        // ActivityManager.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        MemoryMonitor monitor = new MemoryMonitor(app);
        // Limits in MB. The string closes both the memoryConfig object and the outer object, so
        // each config call below prefixes only the enabled flag.
        String limits = "\"minimumMemoryToShowInterstitial\":1024,\"minimumMemoryToShowRewarded\":256,\"minimumTotalMemoryToInitSdk\":4096}}";

        monitor.onConfigurationChanged(PlacementManagerTest.config("{\"memoryConfig\":{\"enabled\":false," + limits));
        // With the config disabled, 512 MB available does not reach the interstitial limit even
        // though it is under 1024.
        assertFalse(monitor.isMemoryLimitShowForAdTypeReached(AdType.INTERSTITIAL));

        WildAdsConfig config = PlacementManagerTest.config("{\"memoryConfig\":{\"enabled\":true," + limits);
        monitor.onConfigurationChanged(config);
        // 512 MB available is below the 1024 MB interstitial minimum.
        assertTrue(monitor.isMemoryLimitShowForAdTypeReached(AdType.INTERSTITIAL));
        // 512 MB clears the 256 MB rewarded minimum.
        assertFalse(monitor.isMemoryLimitShowForAdTypeReached(AdType.REWARDED));
        // 2900 MB reported is a 3 GB device, below the 4 GB needed to start the SDK.
        assertEquals(3072, monitor.getDeviceRoundedMemoryMB());
        // 3072 is below 4096, so the SDK would not initialize.
        assertTrue(monitor.isTotalMemoryBelowInitMinimum(config.getMemoryConfig()));
        // The first value of the pair is the available memory in MB.
        assertEquals(512L, (long) monitor.getDeviceMemoryMB().getFirst());
    }
}
