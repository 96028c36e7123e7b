/*
 * Checks that the monitor from createMonitor turns a battery broadcast, a power-save change and
 * five memory-trim callbacks into the seven-entry array returned by getMetrics.
 */
package com.beltatia.graphics.loremv2;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoremAndroidMonitorTest {
    @Test
    public void metricsFollowTheSystemBroadcastsAndMemoryTrims() {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast is sticky and is sent before the monitor exists, so the expected 31.5
        // shows the monitor reads the last battery state when it is created. The extra is in
        // tenths of a degree Celsius, so 315 becomes 31.5.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        LoremAndroidMonitor monitor = LoremAndroidMonitor.createMonitor(app);
        // The shadow's power-save flag is set before the broadcast, so whoever handles the
        // broadcast and queries PowerManager already sees true.
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        // Broadcast delivery can be queued on the main looper, so it is run until idle before the
        // metrics are read.
        shadowOf(Looper.getMainLooper()).idle();
        // JUnit's float array comparison treats NaN as equal to NaN, so the second entry must be
        // exactly NaN. The other entries must lie within 0.001 of the expected values.
        assertArrayEquals(new float[]{31.5f, Float.NaN, 1, 1, 1, 2, 1}, monitor.getMetrics(), 0.001f);
    }
}
