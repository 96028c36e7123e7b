/*
 * Collects device health readings into a seven-slot float array that getMetrics hands out. The
 * constructor registers this object for memory-trim callbacks, seeds the low-power slot, marks
 * thermal status as NaN and registers two broadcast receivers: one writes battery temperature, the
 * other refreshes low-power mode. onTrimMemory counts trim events per level, so the counters only
 * grow for the life of the object.
 */
package com.beltatia.graphics.loremv2;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.PowerManager;

public class LoremAndroidMonitor implements ComponentCallbacks2
{

    /**
     * Indices into metrics; they run from 0 to 6 and must stay below the array length of 7.
     */
    protected static final int BATTERY_TEMPERATURE = 0;
    protected static final int THERMAL_STATUS = 1;
    protected static final int RUNNING_LOW_EVENT_COUNT = 2;
    protected static final int RUNNING_MODERATE_EVENT_COUNT = 3;
    protected static final int RUNNING_CRITICAL_EVENT_COUNT = 4;
    protected static final int BACKGROUND_EVENT_COUNT = 5;
    protected static final int LOW_POWER_MODE = 6;

    protected float[] metrics = new float[7];

    protected Context context;

    protected BroadcastReceiver temperatureReceiver;
    protected BroadcastReceiver lowPowerModeReceiver;


    public LoremAndroidMonitor(Context context) {
        this.metrics = new float[]{ 0, 0, 0, 0, 0, 0, 0 };
        this.context = context;

        // metrics and context are assigned first because the callbacks and updateLowPowerMode read
        // them.
        context.registerComponentCallbacks(this);
        this.updateLowPowerMode();

        // Thermal status is not measured
        this.metrics[THERMAL_STATUS] = Float.NaN;

        this.temperatureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                // The extra is in tenths of a degree Celsius, so 312 becomes 31.2; a missing extra
                // gives 0.
                metrics[BATTERY_TEMPERATURE] = temperature * 0.1f;
            }
        };

        this.lowPowerModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LoremAndroidMonitor.this.updateLowPowerMode();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the latest battery state right
        // away.
        context.registerReceiver(this.temperatureReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        context.registerReceiver(this.lowPowerModeReceiver, filter);
    }

    private void updateLowPowerMode() {
        PowerManager powerManager = ((PowerManager) this.context.getSystemService(Context.POWER_SERVICE));
        // Stored as 1 or 0 because the flag shares the float array with the other readings.
        if (powerManager.isPowerSaveMode()) {
            this.metrics[LOW_POWER_MODE] = 1;
        } else {
            this.metrics[LOW_POWER_MODE] = 0;
        }
    }

    /**
     * Returns the array itself, so the caller sees later updates and its writes change the
     * monitor's state.
     */
    public float[] getMetrics() {
          return this.metrics;
    }

    @Override
    public void onTrimMemory(int level) {
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
                this.metrics[RUNNING_MODERATE_EVENT_COUNT]++;
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                this.metrics[RUNNING_LOW_EVENT_COUNT]++;
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                this.metrics[RUNNING_CRITICAL_EVENT_COUNT]++;
                break;
            // Every other level, such as UI_HIDDEN, BACKGROUND, MODERATE or COMPLETE, is counted
            // in the background slot.
            default:
                this.metrics[BACKGROUND_EVENT_COUNT]++;
                break;
        }
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    public static LoremAndroidMonitor createMonitor(Context context) {
        return new LoremAndroidMonitor(context);
    }

}
