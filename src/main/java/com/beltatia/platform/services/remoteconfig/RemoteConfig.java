/*
 * Holds typed configuration values by key, each seeded by defineDefaultValue and overlaid with
 * values from a JSON object fetched from a RemoteConfigSource, which is an online source by
 * default. onStart checks whether the stored copy is stale, by elapsed time or a changed app
 * version, and if so forceUpdate fetches. setData then parses on a worker thread, lets
 * UpdateCallbacks veto, stores the raw JSON with its time and version in shared preferences, and
 * refreshes the cache. Each key is parsed as the Java type of its current cached value, and
 * listeners hear progress on the main thread.
 */
package com.beltatia.platform.services.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.eldatec.libs.core.DeviceInfoRetriever;
import com.eldatec.libs.core.Logger;
import com.beltatia.platform.services.analytics.IAnalyticsManager;
import com.beltatia.platform.services.remoteconfig.abtest.ABTestManager;
import com.beltatia.platform.services.remoteconfig.abtest.SegXPExposedNotifier;
import com.google.gson.Gson;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.JvmOverloads;
import kotlin.jvm.internal.Intrinsics;

public final class RemoteConfig {

    // region - Static Fields
    @Nullable
    private static RemoteConfig instance;

    @NotNull
    public static final Companion Companion = new Companion();

    /**
     * Preference file holding the last fetched raw JSON together with the time and app version of
     * that fetch, under the three keys below.
     */
    @NotNull
    private static final String SHARED_PREFS_NAME = "com.eldatec.libs.remoteconfig";

    @NotNull
    private static final String SHARED_PREFS_ATTR_LAST_UPDATE_TIME = "lut";

    @NotNull
    private static final String SHARED_PREFS_ATTR_LAST_APP_VERSION = "lav";

    @NotNull
    private static final String SHARED_PREFS_ATTR_FILE = "rcd";
    // endregion

    @NotNull
    private final Context context;

    /**
     * Minimum age in milliseconds before a stored config counts as stale. The constructor rejects
     * zero or negative values.
     */
    private final long updateIntervalMillis;
    /**
     * When true, onStart never fetches and only reports the update as unnecessary. forceUpdate
     * still works.
     */
    private final boolean passiveModeEnabled;
    private boolean debug;
    /**
     * Set under the object lock in forceUpdate but cleared from the source's error callback or the
     * setData worker thread, hence volatile. While set, it turns away any second update.
     */
    private volatile boolean updateRunning;
    @NotNull
    private final List<UpdateListener> listeners = new ArrayList<>();
    /**
     * Callbacks add URL parameters to the online fetch and may veto a fetched config before it is
     * stored.
     */
    @NotNull
    private final List<UpdateCallback> callbacks = new ArrayList<>();

    /**
     * Current value per key: the default until a fetched value replaces it. Synchronized because
     * the worker thread from setData writes while callers read.
     */
    @NotNull
    private final Map<String, Object> dataCache = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * Class of each key's default. It serves as the Gson target for custom data types and as the
     * marker that a default was defined.
     */
    @NotNull
    private final Map<String, Class<?>> dataTypeCache = Collections.synchronizedMap(new HashMap<String, Class<?>>());

    @NotNull
    private final Handler mainHandler;

    @NotNull
    private final SharedPreferences sharedPrefs;

    /**
     * Optional override for where config comes from. When it is null, forceUpdate builds a
     * RemoteConfigOnlineSource on each call.
     */
    @Nullable
    private RemoteConfigSource source;

    @NotNull
    private final String currentAppVersion;

    @Nullable
    private ABTestManager abTestManager;

    /**
     * Fields are assigned before the interval check, so an invalid interval throws
     * IllegalArgumentException before the handler, the preferences or the static instance are set.
     * The last constructed object replaces any earlier static instance.
     */
    public RemoteConfig(@NotNull Context appContext,
                        long updateInterval,
                        boolean passiveModeEnabled) {
        this.context = appContext;
        this.updateIntervalMillis = updateInterval;
        this.passiveModeEnabled = passiveModeEnabled;

        if (updateInterval <= 0L) {
            throw new IllegalArgumentException("Interval must be greater than 0");
        }

        // Notifications are posted to the main looper, so listeners run on the main thread
        // whichever thread triggered them.
        this.mainHandler = new Handler(Looper.getMainLooper());

        SharedPreferences prefs =
                appContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        this.sharedPrefs = prefs;

        // checkUpdatePossible compares this version with the stored one. A difference forces a
        // refresh regardless of the interval.
        String version = DeviceInfoRetriever.getAppVersionName(appContext);
        this.currentAppVersion = version;

        instance = this;
    }

    @NotNull
    public static final RemoteConfigBuilder init(@Nullable Context appContext) {
        return Companion.init(appContext);
    }

    @Nullable
    public static final RemoteConfig getInstance() {
        return Companion.getInstance();
    }

    /**
     * Null and already registered callbacks are ignored, so each callback is consulted once per
     * update.
     */
    public final void registerCallback(@Nullable UpdateCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public final void unregisterCallback(@NotNull UpdateCallback callback) {
        callbacks.remove(callback);
    }

    public final void registerListener(@Nullable UpdateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void unregisterListener(@Nullable UpdateListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Fetches only if the stored config is stale and passive mode is off. Otherwise listeners get
     * onUpdateUnnecessary.
     */
    public final void onStart() {
        updateIfNecessary();
    }

    public final void onStop() {
        // No-op.
    }

    /**
     * Returns 0 when no config has ever been stored.
     */
    public final long getLastUpdateTime() {
        return sharedPrefs.getLong(SHARED_PREFS_ATTR_LAST_UPDATE_TIME, 0L);
    }

    @NotNull
    public final String getQueryBasicParameters() {
        return RemoteConfigUrl.getQueryBasicParameters(context);
    }

    /**
     * Example: with an interval of 3600000 ms and the last store 3600001 ms ago, elapsed exceeds
     * the interval and an update runs. At exactly 3600000 ms it does not, unless the app version
     * differs from the stored one, which defaults to an empty string.
     */
    private final boolean checkUpdatePossible() {
        long last = getLastUpdateTime();
        boolean versionChanged = !Intrinsics.areEqual(currentAppVersion, getLastUpdateAppVersion());
        long elapsed = System.currentTimeMillis() - last;
        return versionChanged || elapsed > updateIntervalMillis;
    }

    /**
     * Null when nothing has been stored yet, which readDataFromJson and defineDefaultValue treat
     * as having no overlay.
     */
    private final String getLastUpdateData() {
        return sharedPrefs.getString(SHARED_PREFS_ATTR_FILE, null);
    }

    private final String getLastUpdateAppVersion() {
        return sharedPrefs.getString(SHARED_PREFS_ATTR_LAST_APP_VERSION, "");
    }

    /**
     * forceUpdate reads this flag when it builds the online source, and
     * trackSegXPExposedExperiments reads it when it picks the notifier URL.
     */
    public final void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    /**
     * A null source makes forceUpdate fall back to the online source.
     */
    public final void setSource(@Nullable RemoteConfigSource customSource) {
        source = customSource;
    }

    public final void setABTestManager(@Nullable ABTestManager testManager) {
        abTestManager = testManager;
    }

    @Nullable
    public final ABTestManager getABTestManager() {
        return abTestManager;
    }

    public final void trackSegXPExposedExperiments(@NotNull List<String> experimentNames,
                                                   @NotNull String userId) {
        URL url =
                SegXPExposedNotifier.Companion.getSegXPURL(debug);
        new SegXPExposedNotifier(experimentNames, userId, url).start();
    }

    @Nullable
    public final ABTestManager getAbTestManager$platform_release() {
        return abTestManager;
    }

    public final void setAbTestManager$platform_release(@Nullable ABTestManager manager) {
        abTestManager = manager;
    }

    /**
     * Parses and applies the JSON off the calling thread. It is also the success path of
     * forceUpdate, and its worker clears updateRunning at the end whether or not an update was
     * running.
     */
    public final void setData(@Nullable String data) {
        new Thread(() -> setDataAndNotify(data),
                "android_RemoteConfig.setData()")
                .start();
    }

    /**
     * The lock plus the updateRunning flag admit one update at a time, and a second call while one
     * runs only logs a warning. The flag stays set until the source reports an error or the
     * setData worker finishes.
     */
    public final void forceUpdate() {
        synchronized (this) {
            if (updateRunning) {
                Logger.warn(this, "Cannot update: already running");
                return;
            }
            updateRunning = true;
            // Listeners hear onUpdateStarted, posted to the main thread, before the fetch begins.
            notifyUpdateStarted();

            RemoteConfigSource effectiveSource = source;
            if (effectiveSource == null) {
                // A new online source is built for each update, so it picks up the callbacks'
                // current additional parameters and the current debug flag.
                effectiveSource =
                        new RemoteConfigOnlineSource(
                                context,
                                retrieveAdditionalUrlParams(),
                                debug
                        );
            }

            // Both paths end by clearing updateRunning. On success that happens only once the
            // worker started by setData finishes.
            effectiveSource.retrieve(new RemoteConfigSource.Listener() {
                @Override
                public void onSuccess(@Nullable String data) {
                    setData(data);
                }

                @Override
                public void onError(@Nullable Exception error) {
                    updateRunning = false;
                    Logger.warn(
                            RemoteConfig.this,
                            "Remote config update failed; will retry at next interval.",
                            error
                    );
                    notifyUpdateFailed();
                }
            });
        }
    }

    /**
     * Merges the parameters from the callbacks in registration order, so a later callback's value
     * wins for a repeated name. Returns null when no callback is registered, but an empty map when
     * callbacks exist and none adds a parameter.
     */
    @Nullable
    public final Map<String, String> retrieveAdditionalUrlParams() {
        if (!callbacks.isEmpty()) {
            Map<String, String> params = new HashMap<>();
            Iterator<UpdateCallback> iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                Map<String, String> callbackParams = iterator.next().retrieveAdditionalParams();
                if (callbackParams != null) {
                    params.putAll(callbackParams);
                }
            }
            return params;
        }
        return null;
    }

    private final void updateIfNecessary() {
        if (!passiveModeEnabled && checkUpdatePossible()) {
            forceUpdate();
        } else {
            notifyUpdateUnnecessary();
        }
    }

    /**
     * Any exception, such as malformed JSON or a callback veto, is logged and reported as a
     * failure rather than escaping the worker thread. In both cases the finally block lets
     * forceUpdate run again.
     */
    private final void setDataAndNotify(String data) {
        try {
            setDataInternal(data);
            notifyUpdateFinished();
        } catch (Exception exception) {
            Logger.warn(this, exception);
            notifyUpdateFailed();
        } finally {
            updateRunning = false;
        }
    }

    /**
     * The default's runtime class decides how later JSON for this key is parsed, so the default
     * must be cached before readDataFromJson runs. A null default throws NullPointerException and
     * adds no cache entry. If a config was stored earlier, its value for the key replaces the
     * default at once: a default Integer 5 with a stored {"k": 12} leaves 12 cached.
     */
    public final <T> void defineDefaultValue(@NotNull String key, T defaultValue) {
        if (defaultValue != null) {
            dataTypeCache.put(key, defaultValue.getClass());
        }
        Objects.requireNonNull(defaultValue);
        dataCache.put(key, defaultValue);

        if (getLastUpdateData() != null) {
            Object value = readDataFromJson(key);
            if (value != null) {
                dataCache.put(key, value);
            }
        }
    }

    /**
     * Both maps receive the key in defineDefaultValue, so this is true for keys defined with a
     * non-null default.
     */
    public final boolean hasDefaultValue(@NotNull String key) {
        return dataTypeCache.containsKey(key) && dataCache.containsKey(key);
    }

    /**
     * Throws DefaultValueNotDefinedException for a key never defined. The cast is unchecked, so
     * asking for a type other than the cached value's class fails with ClassCastException at the
     * caller's assignment, not here.
     */
    @Nullable
    public final <T> T getData(@NotNull String key) {
        if (!dataTypeCache.containsKey(key)) {
            throw new DefaultValueNotDefinedException(key);
        }

        //noinspection unchecked
        return (T) dataCache.get(key);
    }

    /**
     * Malformed text throws JSONException before any callback sees it. setDataAndNotify turns
     * either exception into a failed update.
     */
    private final void setDataInternal(String data) throws JSONException {
        JSONObject source = new JSONObject(data);
        // A veto ends the update as failed, so the listeners may ask for the config again.
        for (UpdateCallback callback : callbacks) {
            if (!callback.shouldAcceptConfig(source)) {
                throw new IllegalStateException(
                        "Remote config blocked by update callback: "
                                + callback.getClass().getName());
            }
        }

        // names() is null for an empty object, so {} is neither stored nor recorded as an update
        // time. The caller still reports the update as finished.
        JSONArray keys = source.names();
        if (keys != null) {
            // The raw JSON is saved before the keys are read because readDataFromJson reads it
            // back from preferences. apply updates the in-memory preferences at once and writes to
            // disk later.
            sharedPrefs
                    .edit()
                    .putString(SHARED_PREFS_ATTR_FILE, data)
                    .putString(
                            SHARED_PREFS_ATTR_LAST_APP_VERSION,
                            DeviceInfoRetriever.getAppVersionName(context))
                    .putLong(SHARED_PREFS_ATTR_LAST_UPDATE_TIME, System.currentTimeMillis())
                    .apply();

            int count = keys.length();
            int index = 0;
            while (index < count) {
                String key = keys.getString(index);

                // A key with no defined default has no cached value, so readDataFromJson returns
                // null for it and it is skipped. Only defined keys are refreshed.
                Object value = readDataFromJson(key);
                if (value != null) {
                    dataCache.put(key, value);
                }
                index++;
            }
        }
    }

    /**
     * Re-parses the stored JSON on every call and converts the key's entry to the type of its
     * currently cached value. A key missing from the JSON keeps its cached value. A parse or type
     * error is logged and the cached value is returned, so a default Integer 5 with {"k": true}
     * still yields 5.
     */
    private final <T> Object readDataFromJson(String key) {
        try {
            String raw = getLastUpdateData();
            if (raw != null) {
                JSONObject root = new JSONObject(raw);
                Object current = dataCache.get(key);
                if (!root.has(key)) {
                    return current;
                }

                // Custom types are not replaced. The JSON object is decoded with Gson into the
                // class recorded at definition and merged into the existing instance, which is
                // then returned unchanged.
                if (current instanceof RemoteConfigCustomDataType) {
                    Class<?> typeOfT = dataTypeCache.get(key);
                    Object customValue = new Gson().fromJson(root.getJSONObject(key).toString(), typeOfT);
                    ((RemoteConfigCustomDataType) current).mergeData(customValue);
                } else if (current instanceof String) {
                    return root.getString(key);
                } else if (current instanceof Integer) {
                    return Integer.valueOf(root.getInt(key));
                } else if (current instanceof Long) {
                    return Long.valueOf(root.getLong(key));
                } else if (current instanceof Float) {
                    // JSON has no float type, so the double is narrowed and loses digits beyond
                    // float precision.
                    return Float.valueOf((float) root.getDouble(key));
                } else if (current instanceof Double) {
                    return Double.valueOf(root.getDouble(key));
                } else if (current instanceof Boolean) {
                    return Boolean.valueOf(root.getBoolean(key));
                } else if (current instanceof int[]) {
                    JSONArray array = root.getJSONArray(key);
                    int[] result = new int[array.length()];
                    int i = 0;
                    int length = array.length();
                    while (i < length) {
                        result[i] = array.getInt(i);
                        i++;
                    }
                    return result;
                } else if (current instanceof Integer[]) {
                    JSONArray array = root.getJSONArray(key);
                    Integer[] result = new Integer[array.length()];
                    int i = 0;
                    int length = array.length();
                    while (i < length) {
                        result[i] = Integer.valueOf(array.getInt(i));
                        i++;
                    }
                    return result;
                } else {
                    Object maybeStrings = current instanceof String[] ? current : null;
                    String[] defaultStrings = (String[]) maybeStrings;
                    if (defaultStrings != null) {
                        JSONArray array = root.getJSONArray(key);
                        String[] result = new String[array.length()];
                        int i = 0;
                        int length = array.length();
                        while (i < length) {
                            result[i] = array.getString(i);
                            i++;
                        }
                        return result;
                    } else if (current instanceof float[]) {
                        JSONArray array = root.getJSONArray(key);
                        float[] result = new float[array.length()];
                        int i = 0;
                        int length = array.length();
                        while (i < length) {
                            result[i] = (float) array.getDouble(i);
                            i++;
                        }
                        return result;
                    } else if (current instanceof double[]) {
                        JSONArray array = root.getJSONArray(key);
                        double[] result = new double[array.length()];
                        int i = 0;
                        int length = array.length();
                        while (i < length) {
                            result[i] = array.getDouble(i);
                            i++;
                        }
                        return result;
                    } else if (current instanceof long[]) {
                        JSONArray array = root.getJSONArray(key);
                        long[] result = new long[array.length()];
                        int i = 0;
                        int length = array.length();
                        while (i < length) {
                            result[i] = array.getLong(i);
                            i++;
                        }
                        return result;
                    } else if (current instanceof boolean[]) {
                        JSONArray array = root.getJSONArray(key);
                        boolean[] result = new boolean[array.length()];
                        int i = 0;
                        int length = array.length();
                        while (i < length) {
                            result[i] = array.getBoolean(i);
                            i++;
                        }
                        return result;
                    } else if (current instanceof Boolean[]) {
                        JSONArray array = root.getJSONArray(key);
                        Boolean[] result = new Boolean[array.length()];
                        int i = 0;
                        int length = array.length();
                        while (i < length) {
                            result[i] = array.getBoolean(i);
                            i++;
                        }
                        return result;
                    }
                }
                // Reached after a custom-type merge, or for a cached value of a type that no
                // branch handles, which is returned unchanged.
                return current;
            }
        } catch (Exception exception) {
            Logger.warn(this, exception);
        }

        // Reached when nothing is stored yet, or after a logged error.
        return dataCache.get(key);
    }

    // region notify

    private final void notifyUpdateStarted() {
        mainHandler.post(() -> notifyListenersUpdateStarted(this));
    }

    private final void notifyUpdateFinished() {
        mainHandler.post(() -> notifyListenersUpdateFinished(this));
    }

    private final void notifyUpdateUnnecessary() {
        mainHandler.post(() -> notifyListenersUpdateUnnecessary(this));
    }

    private final void notifyUpdateFailed() {
        mainHandler.post(() -> notifyListenersUpdateFailed(this));
    }

    // endregion

    // region notify listeners

    private static final void notifyListenersUpdateStarted(RemoteConfig config) {
        // Iterating over a copy lets a listener register or unregister during its callback without
        // a ConcurrentModificationException. The other three notifiers do the same.
        Iterator<UpdateListener> iterator =
                new LinkedList<UpdateListener>(config.listeners).iterator();
        while (iterator.hasNext()) {
            iterator.next().onUpdateStarted();
        }
    }

    private static final void notifyListenersUpdateFinished(RemoteConfig config) {
        Iterator<UpdateListener> iterator =
                new LinkedList<UpdateListener>(config.listeners).iterator();
        while (iterator.hasNext()) {
            iterator.next().onUpdateFinished();
        }
    }

    private static final void notifyListenersUpdateUnnecessary(RemoteConfig config) {
        Iterator<UpdateListener> iterator =
                new LinkedList<UpdateListener>(config.listeners).iterator();
        while (iterator.hasNext()) {
            iterator.next().onUpdateUnnecessary();
        }
    }

    private static final void notifyListenersUpdateFailed(RemoteConfig config) {
        Iterator<UpdateListener> iterator =
                new LinkedList<UpdateListener>(config.listeners).iterator();
        while (iterator.hasNext()) {
            iterator.next().onUpdateFailed();
        }
    }

    // endregion

    @JvmOverloads
    public RemoteConfig(
            @NotNull Context context,
            long updateIntervalMillis,
            @Nullable IAnalyticsManager analyticsManager
    ) {
        // Without an analytics manager the config runs in passive mode.
        this(
                context,
                updateIntervalMillis,
                analyticsManager == null
        );
    }

    public static final class Companion {
        private Companion() {
        }

        @Nullable
        public final RemoteConfig getInstance() {
            // Returns the last constructed RemoteConfig. If none has been constructed, it logs a
            // warning and returns null.
            if (RemoteConfig.instance != null) {
                return RemoteConfig.instance;
            } else {
                Logger.warn(RemoteConfig.class,
                        "You must init the remote config manager module before calling " +
                                "this method. Start by calling RemoteConfig.init(context)."
                );
                return null;
            }
        }

        @NotNull
        public final RemoteConfigBuilder init(@Nullable Context appContext) {
            // A repeated call is only logged, and a new builder is still returned.
            if (RemoteConfig.instance != null) {
                Logger.log(null, "RemoteConfig.init is being called more than once.");
            }

            // A null context throws NullPointerException here.
            return new RemoteConfigBuilder(Objects.requireNonNull(appContext));
        }
    }
}
