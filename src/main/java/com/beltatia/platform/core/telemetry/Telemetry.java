/*
 * Forwards metric calls from a process-wide singleton to one replaceable
 * IAndroidTelemetryObserver. The create methods call the observer on the caller's thread and
 * record, under the caller's name, the instrument name the observer returns. The update methods
 * look that name up and deliver the value on the main thread. They drop the value silently if no
 * observer is set or the name was never registered. Setup callbacks let instruments be rebuilt:
 * each runs on registration if an observer exists and again every time setObserver installs one,
 * after the name map is cleared.
 */
package com.beltatia.platform.core.telemetry;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.google.gson.Gson;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class Telemetry implements ITelemetry {
    @NotNull
    public static final Telemetry INSTANCE = new Telemetry();

    private static final Gson gson = new Gson();
    /**
     * Maps the name callers use to the instrument name returned by the current observer, and is
     * emptied whenever the observer changes.
     */
    private static final ConcurrentHashMap<String, String> nameToInstrumentDict = new ConcurrentHashMap<>();
    /**
     * Iteration in setObserver runs over a snapshot, so registering a callback on another thread
     * meanwhile does not throw ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<Function0> setupCallbacks = new CopyOnWriteArrayList<>();
    private static IAndroidTelemetryObserver telemetryObserver = null;
    /**
     * Built on first use and bound to the main looper, so posted work runs on the main thread.
     */
    private static final Lazy mainHandler = LazyKt.lazy(() -> new Handler(Looper.getMainLooper()));

    private Telemetry() { }

    @NotNull
    private Handler getMainHandler() {
        return (Handler) mainHandler.getValue();
    }

    public static void registerSetupCallback(@NotNull Function0 callback) {
        setupCallbacks.add(callback);
        // A callback registered after an observer is installed runs at once so its instruments
        // exist now; otherwise it waits for the next setObserver.
        if (telemetryObserver != null) {
            callback.invoke();
        }
    }

    private void runOnMainThread(Function0 callback) {
        // Runs inline when already on the main looper and otherwise posts to the main handler, so
        // every observer update call happens on the main thread.
        if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            callback.invoke();
        } else {
            getMainHandler().post(new MainThreadRunnable(callback));
        }
    }

    /**
     * All mappings are dropped and the stored setup callbacks run again, so instruments are created
     * again against the new observer.
     */
    public static void setObserver(@NotNull IAndroidTelemetryObserver observer) {
        telemetryObserver = observer;
        // Clearing before rerunning callbacks keeps names issued by the old observer from reaching
        // the new one; the callbacks then fill the map again.
        nameToInstrumentDict.clear();
        for (Function0 callback : setupCallbacks) {
            callback.invoke();
        }
    }

    @Override
    public void addCounter(@NotNull String name, int value, Map<String, String> tags) {
        // Gson serialises the tags to a JSON object, so a map with key k and value v becomes
        // {"k":"v"}.
        String stringTags = gson.toJson(tags);
        String instrumentName = nameToInstrumentDict.get(name);
        // Read into a local so an update posted to the main thread uses the observer seen at call
        // time, even if setObserver runs before it executes.
        IAndroidTelemetryObserver observer = telemetryObserver;
        // An update for a name with no recorded instrument, or sent while no observer is set, is
        // dropped without error.
        if (instrumentName != null && observer != null) {
            runOnMainThread(new Function0() {
                public Object invoke() {
                    observer.addCounter(instrumentName, value, stringTags);
                    return Unit.INSTANCE;
                }
            });
        }
    }

    @Override
    public void createCounter(@NotNull String name, @NotNull String description, @NotNull String unit, Map<String, String> tags) {
        String stringTags = gson.toJson(tags);

        // With no observer nothing is recorded, so later updates under this name are dropped until
        // the create call is repeated, for example by a setup callback that setObserver runs.
        if (telemetryObserver != null) {
            String instrumentName = telemetryObserver.createCounter(name, description, unit, stringTags);
            if (instrumentName != null) {
                // Creating the same name again overwrites the earlier mapping with the newest
                // instrument name.
                nameToInstrumentDict.put(name, instrumentName);
            }
        }
    }

    @Override
    public void createGauge(@NotNull String name, @NotNull String description, @NotNull String unit, Map<String, String> tags) {
        String stringTags = gson.toJson(tags);

        if (telemetryObserver != null) {
            String instrumentName = telemetryObserver.createGauge(name, description, unit, stringTags);
            if (instrumentName != null) {
                nameToInstrumentDict.put(name, instrumentName);
            }
        }
    }

    @Override
    public void createHistogram(@NotNull String name, @NotNull String description, @NotNull String unit, Map<String, String> tags, List<Double> buckets) {
        String stringTags = gson.toJson(tags);
        // Bucket bounds become a JSON array, so 0.5, 1.0 and 5.0 become "[0.5,1.0,5.0]".
        String stringBuckets = gson.toJson(buckets);

        if (telemetryObserver != null) {
            String instrumentName = telemetryObserver.createHistogram(name, description, unit, stringTags, stringBuckets);
            if (instrumentName != null) {
                nameToInstrumentDict.put(name, instrumentName);
            }
        }
    }

    @Override
    public void observeHistogram(@NotNull String name, double value, ConcurrentHashMap<String, String> tags) {
        String stringTags = gson.toJson(tags);
        String instrumentName = nameToInstrumentDict.get(name);
        IAndroidTelemetryObserver observer = telemetryObserver;
        if (instrumentName != null && observer != null) {
            runOnMainThread(new Function0() {
                public Object invoke() {
                    observer.observeHistogram(instrumentName, value, stringTags);
                    return Unit.INSTANCE;
                }
            });
        }
    }

    @Override
    public void setGauge(@NotNull String name, int value, @Nullable Map<String, String> tags) {
        String stringTags = gson.toJson(tags);
        String instrumentName = nameToInstrumentDict.get(name);
        IAndroidTelemetryObserver observer = telemetryObserver;
        if (instrumentName != null && observer != null) {
            runOnMainThread(new Function0() {
                public Object invoke() {
                    observer.setGauge(instrumentName, value, stringTags);
                    return Unit.INSTANCE;
                }
            });
        }
    }

    /**
     * Wraps a Function0 as a Runnable so it can be posted to the main Handler.
     */
    private static final class MainThreadRunnable implements Runnable {
        private final Function0 callback;

        public MainThreadRunnable(Function0 callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.invoke();
        }
    }
}
