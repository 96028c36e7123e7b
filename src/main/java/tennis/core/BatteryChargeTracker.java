/*
 * Holds only a log tag, built with the WorkManager Logger prefix helper.
 */
package tennis.core;

import androidx.work.Logger;

public abstract class BatteryChargeTracker {
    public static final String TAG = Logger.tagWithPrefix("BatteryChrgTracker");
}
