/*
 * Keeps a process-wide store of typed config values that starts from caller-defined defaults and
 * is overwritten by JSON payloads fetched from a source. defineDefaultValue fixes each key's Java
 * type, and readDataFromJson later parses every payload key by key into that type. onStart or
 * forceUpdate fetch a payload; setData lets each UpdateCallback veto it, persists it in
 * SharedPreferences with the app version and time, then refreshes the in-memory cache. Progress
 * reaches UpdateListeners on the main thread, and the updateRunning flag keeps a single fetch in
 * flight at a time.
 */
package com.eldatec.libs.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.beltatia.platform.services.remoteconfig.RemoteConfigCustomDataType;
import com.beltatia.platform.services.remoteconfig.UpdateListener;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.DeviceInfoRetriever;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.remoteconfig.abtest.ABTestManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {

    /**
     * Preferences file and keys for the last accepted payload, the app version it was stored under
     * and its store time in epoch milliseconds.
     */
    private static final String SHARED_PREFS_NAME = "com.eldatec.libs.remoteconfig";
    private static final String SHARED_PREFS_ATTR_FILE = "rcd";
    private static final String SHARED_PREFS_ATTR_LAST_APP_VERSION = "lav";
    private static final String SHARED_PREFS_ATTR_LAST_UPDATE_TIME = "lut";
    /**
     * Set by the most recent constructor call, so getInstance returns the newest object even after
     * several init calls.
     */
    @Nullable private static RemoteConfig instance;
    private final List<UpdateListener> listeners = new ArrayList<>();
    private final List<UpdateCallback> callbacks = new ArrayList<>();
    /**
     * Current value per key: the default, or the value parsed from the last accepted payload.
     * Synchronized wrappers keep single get and put calls from different threads from corrupting
     * the maps.
     */
    private final Map<String, Object> dataCache = Collections.synchronizedMap(new HashMap<String, Object>());
    /**
     * Java class of each key's default. A key counts as defined only when it is present here,
     * which getData checks.
     */
    private final Map<String, Class<?>> dataTypeCache = Collections.synchronizedMap(new HashMap<String, Class<?>>());
    private final Handler mainHandler;
    private final Context context;
    private final long updateIntervalMillis;
    private final SharedPreferences sharedPrefs;
    private final String currentAppVersion;
    @Nullable private RemoteConfigSource source;
    private boolean passiveModeEnabled;
    private boolean debug;
    /**
     * Volatile so that a reset made outside the synchronized forceUpdate, possibly on another
     * thread, is seen by the next forceUpdate.
     */
    private volatile boolean updateRunning;
    @Nullable private ABTestManager abTestManager;

    @SuppressWarnings("deprecation")
    @Deprecated
    public RemoteConfig(Context context, long updateIntervalMillis, AnalyticsManager analyticsManager) {
        // In this path, passive mode, which stops onStart from fetching, is on exactly when no
        // analytics manager is given.
        this(context, updateIntervalMillis, analyticsManager == null);
    }

    public RemoteConfig(Context context, long updateIntervalMillis, boolean passiveModeEnabled) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        if (updateIntervalMillis <= 0L) {
            throw new IllegalArgumentException("Interval must be greater than 0");
        }

        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.updateIntervalMillis = updateIntervalMillis;
        this.sharedPrefs = this.context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        this.currentAppVersion = DeviceInfoRetriever.getAppVersionName(context);
        this.passiveModeEnabled = passiveModeEnabled;
        // Published last, after every field is set; RemoteConfigBuilder.build reads it back
        // through getInstance.
        instance = this;
    }

    /**
     * An update is due when the app version differs from the one stored with the last payload, or
     * when more than updateIntervalMillis has passed since the payload was stored. Example: with
     * an interval of 300000, a stored time of 1000000 and now at 1250000, the gap is 250000, so no
     * update is due unless the version changed; at 1400000 the gap is 400000 and an update is due.
     */
    private boolean checkUpdatePossible() {
        long lastUpdate = this.getLastUpdateTime();
        return !this.currentAppVersion.equals(this.getLastUpdateAppVersion()) || System.currentTimeMillis() - lastUpdate > this.updateIntervalMillis;
    }

    @Nullable
    public static RemoteConfig getInstance() {
        if (instance != null) {
            return instance;
        }

        Logger.warn(RemoteConfig.class, "You must init the remote config manager module before calling this method. Start by calling RemoteConfig.init(context).");
        return null;
    }

    private String getLastUpdateAppVersion() {
        return this.sharedPrefs.getString(SHARED_PREFS_ATTR_LAST_APP_VERSION, "");
    }

    @Nullable
    private String getLastUpdateData() {
        return this.sharedPrefs.getString(SHARED_PREFS_ATTR_FILE, null);
    }

    /**
     * Repeated calls are only logged. Each call returns a fresh builder, and building it replaces
     * the shared instance.
     */
    public static RemoteConfigBuilder init(Context context) {
        if (instance != null) {
            Logger.log(null, "RemoteConfig.init is being called more than once.");
        }

        return new RemoteConfigBuilder(context);
    }

    /**
     * Each notify method posts to the main looper, so listeners run on the main thread. It
     * iterates a LinkedList copy, so a listener may unregister itself while being called without a
     * ConcurrentModificationException.
     */
    private void notifyUpdateFailed() {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = (new LinkedList(RemoteConfig.this.listeners)).iterator();

                while (iterator.hasNext()) {
                    UpdateListener listener = (UpdateListener) iterator.next();
                    listener.onUpdateFailed();
                }

            }
        });
    }

    private void notifyUpdateFinished() {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = (new LinkedList(RemoteConfig.this.listeners)).iterator();

                while (iterator.hasNext()) {
                    UpdateListener listener = (UpdateListener) iterator.next();
                    listener.onUpdateFinished();
                }

            }
        });
    }

    private void notifyUpdateStarted() {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = (new LinkedList(RemoteConfig.this.listeners)).iterator();

                while (iterator.hasNext()) {
                    UpdateListener listener = (UpdateListener) iterator.next();
                    listener.onUpdateStarted();
                }

            }
        });
    }

    private void notifyUpdateUnnecessary() {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = (new LinkedList(RemoteConfig.this.listeners)).iterator();

                while (iterator.hasNext()) {
                    UpdateListener listener = (UpdateListener) iterator.next();
                    listener.onUpdateUnnecessary();
                }

            }
        });
    }

    /**
     * Parses the key from the stored payload into the type of the value currently cached for it:
     * the defined default, or an earlier value parsed into that same type. Example: a default of
     * Integer 5 and a stored {"retries":3} give 3. A stored "abc" makes getInt throw; the
     * exception is logged and the cached 5 is returned. Keys missing from the payload, keys with
     * no cached value and unlisted types return the cached value unchanged.
     */
    private <T> T readDataFromJson(String key) {
        try {
            String json = this.getLastUpdateData();
            if (json != null) {
                JSONObject data = new JSONObject(json);
                Object result = this.dataCache.get(key);
                if (data.has(key)) {
                    // Custom types are not replaced. The stored object is decoded with Gson into
                    // the default's class and merged into the cached instance, which is then
                    // returned.
                    if (result instanceof RemoteConfigCustomDataType) {
                        Class<?> cls = this.dataTypeCache.get(key);
                        Object mergedData = new Gson().fromJson(data.getJSONObject(key).toString(), cls);

                        ((RemoteConfigCustomDataType) result).mergeData(mergedData);
                    } else if (result instanceof String) {
                        return (T) data.getString(key);
                    } else if (result instanceof Integer) {
                        return (T) Integer.valueOf(data.getInt(key));
                    } else if (result instanceof Long) {
                        return (T) Long.valueOf(data.getLong(key));
                    } else if (result instanceof Float) {
                        return (T) Float.valueOf((float) data.getDouble(key));
                    } else if (result instanceof Double) {
                        return (T) Double.valueOf(data.getDouble(key));
                    } else if (result instanceof Boolean) {
                        return (T) Boolean.valueOf(data.getBoolean(key));
                    } else if (result instanceof int[]) {
                        // Each array branch builds a new array of the payload's length, whatever
                        // the default's length was. A wrong element type throws, and the code
                        // falls back to the cached value.
                        JSONArray array = data.getJSONArray(key);
                        int[] resultArray = new int[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            resultArray[i] = array.getInt(i);
                        }
                        return (T) resultArray;
                    } else if (result instanceof Integer[]) {
                        JSONArray array = data.getJSONArray(key);
                        Integer[] resultArray = new Integer[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            resultArray[i] = array.getInt(i);
                        }
                        return (T) resultArray;
                    } else if (result instanceof String[]) {
                        JSONArray array = data.getJSONArray(key);
                        String[] resultArray = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            resultArray[i] = array.getString(i);
                        }
                        return (T) resultArray;
                    } else if (result instanceof float[]) {
                        JSONArray array = data.getJSONArray(key);
                        float[] resultArray = new float[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            resultArray[i] = (float) array.getDouble(i);
                        }
                        return (T) resultArray;
                    } else if (result instanceof Float[]) {
                        JSONArray array = data.getJSONArray(key);
                        Float[] resultArray = new Float[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            resultArray[i] = (float) array.getDouble(i);
                        }
                        return (T) resultArray;
                    } else if (result instanceof double[]) {
                        JSONArray array = data.getJSONArray(key);
                        double[] resultArray = new double[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            resultArray[i] = array.getDouble(i);
                        }
                        return (T) resultArray;
                    } else if (result instanceof Double[]) {
                        JSONArray array = data.getJSONArray(key);
                        Double[] resultArray = new Double[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            resultArray[i] = array.getDouble(i);
                        }
                        return (T) resultArray;
                    } else if (result instanceof long[]) {
                        JSONArray array = data.getJSONArray(key);
                        long[] resultArray = new long[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            resultArray[i] = array.getLong(i);
                        }
                        return (T) resultArray;
                    } else if (result instanceof Long[]) {
                        JSONArray array = data.getJSONArray(key);
                        Long[] resultArray = new Long[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            resultArray[i] = array.getLong(i);
                        }
                        return (T) resultArray;
                    } else if (result instanceof boolean[]) {
                        JSONArray array = data.getJSONArray(key);
                        boolean[] resultArray = new boolean[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            resultArray[i] = array.getBoolean(i);
                        }
                        return (T) resultArray;
                    } else if (result instanceof Boolean[]) {
                        JSONArray array = data.getJSONArray(key);
                        Boolean[] resultArray = new Boolean[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            resultArray[i] = array.getBoolean(i);
                        }
                        return (T) resultArray;
                    }
                }
                return (T) result;
            }
        } catch (Exception e) {
            Logger.warn(this, e);
        }

        return (T) dataCache.get(key);
    }

    /**
     * Every registered callback may veto the payload; the first refusal stops the check, nothing is
     * stored or cached, and the update ends as failed, so the listeners may ask for the config again.
     */
    private void setDataInternal(@Nullable String jsonString) throws JSONException {
        // A malformed payload throws JSONException here, which setData reports as a failed update.
        JSONObject json = new JSONObject(jsonString);
        boolean isAccepting = true;
        UpdateCallback blockingCallback = null;

        Iterator iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            UpdateCallback updateCallback = (UpdateCallback) iterator.next();
            boolean callbackAccepts = updateCallback.shouldAcceptConfig(json);
            if (!callbackAccepts) {
                isAccepting = false;
                blockingCallback = updateCallback;
                break;
            }
        }

        if (isAccepting) {
            JSONArray keys = json.names();
            // For an object without keys, names() returns null; then nothing is stored, yet
            // setData still reports the update as finished.
            if (keys != null) {
                // The payload is persisted before the cache is refreshed, because readDataFromJson
                // reads the stored copy, not this parsed object. apply writes to disk later but
                // updates the in-memory preferences at once, so the reads below see the new
                // payload.
                sharedPrefs.edit()
                        .putString(SHARED_PREFS_ATTR_FILE, jsonString)
                        .putString(SHARED_PREFS_ATTR_LAST_APP_VERSION, DeviceInfoRetriever.getAppVersionName(context))
                        .putLong(SHARED_PREFS_ATTR_LAST_UPDATE_TIME, System.currentTimeMillis())
                        .apply();

                // Every payload key is cached. A key with no defined default is cached as null,
                // since no type is known for it, and getData still refuses it.
                for (int i = 0; i < keys.length(); ++i) {
                    String key = keys.getString(i);
                    dataCache.put(key, readDataFromJson(key));
                }
            }
        } else {
            throw new IllegalStateException("Remote config blocked by update callback: " + (blockingCallback.getClass().getName()));
        }
    }

    /**
     * Passive mode suppresses automatic fetches, and listeners then hear onUpdateUnnecessary, just
     * as when the data is still fresh.
     */
    private void updateIfNecessary() {
        if (!passiveModeEnabled && checkUpdatePossible()) {
            forceUpdate();
        } else {
            notifyUpdateUnnecessary();
        }
    }

    /**
     * The default's runtime class becomes the key's type, so a null default throws
     * NullPointerException. If a payload is already stored, the key is parsed from it at once. The
     * default therefore remains only when the payload lacks the key or its value does not parse.
     * Redefining a key replaces both its type and its value.
     */
    public <T> void defineDefaultValue(String key, T defaultValue) {
        dataTypeCache.put(key, defaultValue.getClass());
        dataCache.put(key, defaultValue);

        if (getLastUpdateData() != null) {
            T result = readDataFromJson(key);
            dataCache.put(key, result);
        }
    }

    /**
     * The synchronized method checks the volatile flag, so a call made while a fetch is in flight
     * is only logged. The flag is cleared only by onError below or by setData. Each fetch must
     * therefore end in one of the listener's callbacks before another can start.
     */
    public synchronized void forceUpdate() {
        if (updateRunning) {
            Logger.warn(this, "Cannot update: already running");
            return;
        }

        updateRunning = true;
        notifyUpdateStarted();

        // Without a source set through setSource, each fetch builds an online source from the
        // callbacks' current URL parameters and the debug flag.
        RemoteConfigSource communicationSource = this.source != null ? this.source : new RemoteConfigOnlineSource(this.context, this.retrieveAdditionalUrlParams(), this.debug);
        communicationSource.retrieve(new RemoteConfigSource.Listener() {
            @Override
            public void onError(Exception exception) {
                updateRunning = false;
                notifyUpdateFailed();
            }

            @Override
            public void onSuccess(String data) {
                // setData reports the outcome and clears updateRunning.
                setData(data);
            }
        });
    }

    @Nullable
    public ABTestManager getABTestManager() {
        return abTestManager;
    }

    /**
     * Only keys defined through defineDefaultValue are readable. The cast is unchecked, so asking
     * for the wrong type fails with ClassCastException where the caller assigns the value.
     */
    public <T> T getData(String key) {
        if (dataTypeCache.containsKey(key)) {
            return (T) dataCache.get(key);
        } else {
            throw new DefaultValueNotDefinedException(key);
        }
    }

    public long getLastUpdateTime() {
        return this.sharedPrefs.getLong(SHARED_PREFS_ATTR_LAST_UPDATE_TIME, 0L);
    }

    public String getQueryBasicParameters() {
        return RemoteConfigUrl.getQueryBasicParameters(context);
    }

    /**
     * Both maps are checked. After a payload arrives, a key without a default can sit in dataCache
     * alone, and this returns false for it.
     */
    public boolean hasDefaultValue(String key) {
        return this.dataTypeCache.containsKey(key) && this.dataCache.containsKey(key);
    }

    public void onStart() {
        updateIfNecessary();
    }

    public void onStop() {
    }

    /**
     * Null and duplicates by equals are ignored. Registration order is the order in which
     * callbacks veto payloads and merge URL parameters.
     */
    public void registerCallback(UpdateCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void registerListener(UpdateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Returns null rather than an empty map when no callback is registered. Later callbacks
     * override earlier ones on the same name: {a=1} followed by {a=2, b=3} gives {a=2, b=3}.
     */
    @Nullable
    public Map<String, String> retrieveAdditionalUrlParams() {
        if (callbacks.isEmpty()) {
            return null;
        }

        Map<String, String> result = new HashMap<String, String>();

        Iterator iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            UpdateCallback callback = (UpdateCallback) iterator.next();
            Map<String, String> params = callback.retrieveAdditionalParams();
            if (params != null) {
                result.putAll(params);
            }
        }

        return result;
    }

    public void setABTestManager(ABTestManager abTestManager) {
        this.abTestManager = abTestManager;
    }

    /**
     * Callable directly as well as from forceUpdate. Any exception, a veto included, is logged and
     * reported as a failure, and the finally block clears updateRunning in every case.
     */
    public void setData(@Nullable String jsonString) {
        try {
            this.setDataInternal(jsonString);
            this.notifyUpdateFinished();
        } catch (Exception ex) {
            Logger.warn(this, ex);
            this.notifyUpdateFailed();
        } finally {
            this.updateRunning = false;
        }

    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Takes effect at the next forceUpdate; null reverts to the online source.
     */
    public void setSource(RemoteConfigSource source) {
        this.source = source;
    }

    public void unregisterCallback(UpdateCallback callback) {
        this.callbacks.remove(callback);
    }

    public void unregisterListener(UpdateListener listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }
}
