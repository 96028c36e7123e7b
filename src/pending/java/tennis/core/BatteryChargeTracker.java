package tennis.core;

public abstract class BatteryChargeTracker {
    public static final String TAG = kf2.f("BatteryChrgTracker");
}
