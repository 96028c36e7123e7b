/*
 * Keeps string key/value pairs in the "backup" SharedPreferences file as a singleton, mirrors them
 * to a block store, and tells BackupManager when they change so the backup agent can copy them.
 * Writes (set, setAll, delete, clear) change preferences at once under the instance lock, report a
 * change if anything changed, then queue a block store update on a single-thread executor, so
 * block store updates run in call order. Reads run on a second single-thread executor whose first
 * task is the one-time load from the block store, so reads queued after construction wait for it
 * and see merged data. A flag in the "volatile" preferences file stops that load from running
 * again, and locallyChangedKeys stops it from overwriting values set after construction.
 */
package com.melvanex;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WildlifeBackupManager {
    private static final String TAG = "WildlifeBackupManager";
    public static final String PREFERENCES_NAME = "backup";
    public static final String VOLATILE_PREFERENCES_NAME = "volatile";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static WildlifeBackupManager instance;
    /**
     * One thread with an unbounded queue, so tasks run one at a time in submission order; the
     * constructor queues the block store load before any get or getAll task.
     */
    private final ExecutorService readExecutor;  // one-off read tasks
    /**
     * With one thread, a set followed by a delete of the same key reaches the block store in that
     * order and ends deleted.
     */
    private final ExecutorService updateExecutor;  // block store write tasks
    private final BackupManager backupManager;
    private final WildlifeBlockStore blockStore;
    private final SharedPreferences preferences;
    /**
     * Holds only the "loaded_block_store" flag; the backup agent registers only PREFERENCES_NAME,
     * so this flag is not part of the key/value backup.
     */
    private final SharedPreferences volatilePreferences;
    // keys set locally since construction, guarded by this
    private final HashSet<String> locallyChangedKeys = new HashSet<>();

    private WildlifeBackupManager(ContextWrapper contextWrapper) {
        if (contextWrapper == null) {
            Log.e(TAG, "Invalid context wrapper: null");
            throw new NullPointerException();
        }

        readExecutor = new ThreadPoolExecutor(
                1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        updateExecutor = new ThreadPoolExecutor(
                1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        backupManager = new BackupManager(contextWrapper);
        blockStore = new WildlifeBlockStore(contextWrapper);
        preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        volatilePreferences = contextWrapper.getSharedPreferences(VOLATILE_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Called last so every field the queued load uses is already assigned.
        ensureLoadedFromBlockStore();
    }

    // raw synchronous
    private boolean deleteStrings(String[] keys) {
        synchronized (this) {
            HashSet<String> realKeys = new HashSet<>();
            for (String key : keys) {
                if (preferences.contains(key)) {
                    realKeys.add(key);
                }
            }
            if (realKeys.isEmpty()) {
                // early bail: nothing to delete
                return false;
            }

            SharedPreferences.Editor edit = preferences.edit();
            for (String key : realKeys) {
                edit.remove(key);
            }
            edit.apply();
            return true;
        }
    }

    private void ensureLoadedFromBlockStore() {
        // The flag is set in the finally block of the load below, so after any attempt, successful
        // or not, later constructions skip the load.
        if (volatilePreferences.contains("loaded_block_store")) {
            Log.d(TAG, "Block store already loaded");
            return;
        } else {
            Log.d(TAG, "Scheduled block store loading");
        }

        // grab block store content and load into shared preferences
        readExecutor.execute(() -> {
            try {
                Task<Map<String, String>> task = blockStore.get();
                // If the read takes longer than one second, await throws; the catch logs it and
                // the finally still sets the flag, so the load is not attempted again.
                Tasks.await(task, 1, TimeUnit.SECONDS);
                if (task.isComplete() && task.isSuccessful()) {
                    // loop through data and merge back into shared preferences
                    Map<String, String> data = task.getResult();
                    if (!data.isEmpty()) {
                        // Locks the outer instance, the same lock setString and setStrings hold,
                        // so no local write can land between the locallyChangedKeys check and the
                        // put.
                        synchronized (WildlifeBackupManager.this) {
                            SharedPreferences.Editor edit = preferences.edit();
                            // Block store values overwrite local values with the same key, unless
                            // the key was set locally since construction. Local keys absent from
                            // the block store stay.
                            for (Map.Entry<String, String> entry : data.entrySet()) {
                                if (!locallyChangedKeys.contains(entry.getKey())) {
                                    edit.putString(entry.getKey(), entry.getValue());
                                }
                            }
                            edit.apply();
                        }
                    }
                    Log.d(TAG, "Finished loading block store");
                } else {
                    Log.d(TAG, "Unable to finish loading block store");
                }
            } catch (Throwable error) {
                Log.e(TAG, "Failed to load data from block store into preferences", error);
            } finally {
                // mark as done
                volatilePreferences.edit().putBoolean("loaded_block_store", true).apply();
                Log.d(TAG, "Marked block store as loaded");
            }
        });
    }

    /**
     * The first call needs UnityPlayer.currentActivity to be non-null; otherwise the constructor
     * throws NullPointerException and no instance is stored.
     */
    public static WildlifeBackupManager getInstance() {
        if (instance == null) {
            instance = new WildlifeBackupManager(UnityPlayer.currentActivity);
        }
        return instance;
    }

    // raw synchronous
    private String getString(String key) {
        // Returns null when the key is absent. Because apply() updates the in-memory map at once,
        // this sees earlier writes even before they reach disk.
        return preferences.getString(key, null);
    }

    // raw synchronous
    private boolean setString(String key, String value) {
        synchronized (this) {
            // The key is recorded before the equality check, so even a set that changes nothing
            // keeps the block store load from overwriting that key.
            locallyChangedKeys.add(key);
            // Objects.equals also covers null, so setting null on an absent key returns false and
            // writes nothing.
            if (Objects.equals(value, getString(key))) {
                // early bail: no point setting if value is same
                return false;
            }

            preferences.edit().putString(key, value).apply();
            return true;
        }
    }

    // raw synchronous
    private boolean setStrings(Map<String, String> data) {
        // find the real data that should be written
        synchronized (this) {
            HashMap<String, String> realData = new HashMap<>();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                locallyChangedKeys.add(entry.getKey());
                String currentValue = getString(entry.getKey());
                if (!Objects.equals(entry.getValue(), currentValue)) {
                    // only add if value is actually changing
                    realData.put(entry.getKey(), entry.getValue());
                }
            }
            if (realData.isEmpty()) {
                // bail if no data to set
                return false;
            }

            SharedPreferences.Editor edit = preferences.edit();
            for (Map.Entry<String, String> entry : realData.entrySet()) {
                edit.putString(entry.getKey(), entry.getValue());
            }
            edit.apply();
            return true;
        }
    }

    private void updateBlockStore(UpdateBlockStoreTaskRunner taskRunner) {
        // run block store updates on the update executor, waiting up to 10 seconds each
        updateExecutor.execute(() -> {
            try {
                // Waiting here keeps the next queued update from starting until this one finishes
                // or times out; a timeout or failure is only logged, not retried.
                Tasks.await(taskRunner.run(), 10, TimeUnit.SECONDS);
            } catch (Throwable error) {
                Log.e(TAG, "Failed to update block store", error);
            }
        });
    }

    private void reportBackupChange(String reason) {
        try {
            // dataChanged only asks the framework to schedule a backup later; a thrown exception
            // is logged so the local write still stands.
            backupManager.dataChanged();
            Log.d(TAG, "Reported data change to backup manager: " + reason);
        } catch (Exception e) {
            Log.e(TAG, "Failed to report data changed to backup agent", e);
        }
    }

    public void clear() {
        // Unlike the other writers, this runs without the instance lock and leaves
        // locallyChangedKeys unchanged; it always reports a change and always queues a block store
        // clear.
        preferences.edit().clear().apply();
        reportBackupChange("cleared all keys");
        updateBlockStore(() -> blockStore.clear());
    }

    public void delete(String[] keys) {
        // delete values first
        if (deleteStrings(keys)) {
            StringBuilder msg = new StringBuilder().append("keys ");
            StringBuilder builder = new StringBuilder();
            if (keys.length > 0) {
                builder.append(keys[0]);
                for (int i = 1; i < keys.length; i++) {
                    builder.append(",");
                    builder.append(keys[i]);
                }
            }
            msg.append(builder.toString()).append(" deleted");
            reportBackupChange(msg.toString());
        }

        // delete in block store
        updateBlockStore(() -> blockStore.delete(Arrays.asList(keys)));
    }

    public interface GetCallback {
        void onValue(String value);
    }

    /**
     * The callback runs on the read executor thread, not the caller's thread; with a null callback
     * nothing is read.
     */
    public void get(String key, GetCallback callback) {
        readExecutor.execute(() -> {
            if (callback != null) {
                callback.onValue(getString(key));
            }
        });
    }

    public interface GetAllCallback {
        void onValues(String[] values);
    }

    public void getAll(String[] keys, GetAllCallback callback) {
        readExecutor.execute(() -> {
            if (callback != null) {
                // Values line up with keys by index; a missing key gives null at that position.
                String[] values = new String[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    values[i] = getString(keys[i]);
                }
                callback.onValues(values);
            }
        });
    }

    public void set(String key, String value) {
        // set value first
        if (setString(key, value)) {
            reportBackupChange("key " + key + " changed");
        }

        // store in block store
        updateBlockStore(() -> blockStore.set(key, value));
    }

    // keys and values must be the same length (one value for each key)
    public void setAll(String[] keys, String[] values) {
        // On mismatched lengths nothing is written locally or in the block store.
        if (keys.length != values.length) {
            Log.e(TAG, "Invalid args: keys and values arrays should have the same length");
            return;
        }

        HashMap<String, String> data = new HashMap<>();
        // Duplicate keys collapse with the later value winning: keys [a, a] and values [1, 2]
        // store a=2, though the log message still lists "a,a".
        for (int i = 0; i < keys.length; i++) {
            data.put(keys[i], values[i]);
        }

        // set values first
        if (setStrings(data)) {
            StringBuilder msg = new StringBuilder().append("keys ");
            StringBuilder builder = new StringBuilder();
            if (keys.length > 0) {
                builder.append(keys[0]);
                for (int i = 1; i < keys.length; i++) {
                    builder.append(",");
                    builder.append(keys[i]);
                }
            }
            msg.append(builder.toString()).append(" changed");
            reportBackupChange(msg.toString());
        }

        // store in block store
        updateBlockStore(() -> {
            LinkedList<Task<Integer>> tasks = new LinkedList<>();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                tasks.add(blockStore.set(entry.getKey(), entry.getValue()));
            }
            // whenAllComplete finishes once every per-key task finishes, whether it succeeded or
            // failed, so the update thread waits for the whole batch.
            return Tasks.whenAllComplete(tasks);
        });
    }

    public interface UpdateBlockStoreTaskRunner {
        Task run();
    }
}
