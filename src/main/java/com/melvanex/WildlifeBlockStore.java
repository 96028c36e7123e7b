/*
 * Stores strings in the Google Play services Block Store as UTF-8 bytes, adding the package name
 * and "." in front of each key. Each public method returns a Task; the private helpers attach
 * listeners that log success or failure and return the Task to the caller. set and delete add the
 * prefix to keys, get returns every entry with the prefix removed, and clear first reads all
 * stored keys, then deletes them under the names they are stored with. Values are stored with
 * cloud backup requested.
 */
package com.melvanex;

import android.content.ContextWrapper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.DeleteBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse;
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse.BlockstoreData;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.common.internal.Preconditions;

public class WildlifeBlockStore {
    private static final String TAG = "WildlifeBlockStore";
    private final BlockstoreClient blockstoreClient;
    private final String keyPrefix;

    public WildlifeBlockStore(ContextWrapper contextWrapper) {
        if (contextWrapper == null) {
            Log.e(TAG, "Invalid context wrapper: null");
            throw new NullPointerException();
        }

        blockstoreClient = Blockstore.getClient(contextWrapper);
        // For a package name p, key "score" becomes "p.score".
        keyPrefix = contextWrapper.getPackageName() + ".";
    }

    /**
     * Expects keys that already carry the prefix; setDeleteAll(false) limits the delete to the
     * listed keys.
     */
    private Task<Boolean> deleteInternal(List<String> keys) {
        new ArrayList<>();
        Preconditions.checkNotNull(keys, "Keys cannot be set to null");
        DeleteBytesRequest request = new DeleteBytesRequest.Builder().setKeys(keys).setDeleteAll(false).build();
        Task task = blockstoreClient.deleteBytes(request);
        // addOnCompleteListener returns the same task, so the caller waits on the delete itself
        // and the log runs alongside it.
        return task.addOnCompleteListener(t -> {
            if (t.isSuccessful()) {
                Log.d(TAG, "Deleted keys: " + t.getResult());
            } else {
                Log.e(TAG, "Failed to delete keys", t.getException());
            }
        });
    }

    private Task<Map<String, String>> getInternal() {
        ArrayList keys = new ArrayList();
        // An empty key list together with setRetrieveAll(true) fetches every entry the client can
        // read.
        RetrieveBytesRequest request = new RetrieveBytesRequest.Builder().setKeys(keys).setRetrieveAll(true).build();

        Task<RetrieveBytesResponse> task = blockstoreClient.retrieveBytes(request);
        return task.addOnCompleteListener(t -> {
                    if (t.isSuccessful()) {
                        Log.d(TAG, "Read keys: " + t.getResult().getBlockstoreDataMap().size());
                    } else {
                        Log.e(TAG, "Failed to read keys", t.getException());
                    }
                }).continueWithTask(t -> {
                    // If the retrieve failed, getResult throws here, so the returned task fails
                    // and the waiting caller sees that failure.
                    Map<String, BlockstoreData> data = t.getResult().getBlockstoreDataMap();
                    Map<String, String> values = new HashMap<>();
                    for (Map.Entry<String, BlockstoreData> objectEntry : data.entrySet()) {
                        // Null entries are skipped; keys without the prefix pass through unwrapKey
                        // unchanged, so they also appear in the result.
                        if (objectEntry.getValue() != null) {
                            String key = unwrapKey(objectEntry.getKey());
                            String value = new String(objectEntry.getValue().getBytes(), StandardCharsets.UTF_8);
                            values.put(key, value);
                        }
                    }
                    return Tasks.forResult(values);
                });
    }

    private Task<Integer> setInternal(String key, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        Preconditions.checkNotEmpty(key, "key cannot be null or empty");
        // The stored value is the UTF-8 encoding of the string, which getInternal decodes the same
        // way on read.
        StoreBytesData request = new StoreBytesData.Builder().setKey(key).setBytes(bytes).setShouldBackupToCloud(true).build();
        Task task = blockstoreClient.storeBytes(request);
        return task.addOnCompleteListener(t -> {
            if (t.isSuccessful()) {
                // The logged result is the number of bytes stored.
                Log.d(TAG, "Stored key " + key + " with " + t.getResult() + " bytes");
            } else {
                Log.e(TAG, "Failed to store keys", t.getException());
            }
        });
    }

    @NonNull
    private String unwrapKey(String key) {
        // remove the key namespace
        if (key.startsWith(keyPrefix)) {
            return key.substring(keyPrefix.length());
        } else {
            return key;
        }
    }


    @NonNull
    private String wrapKey(String key) {
        // namespace keys by package name
        return keyPrefix + key;
    }

    @NonNull
    private List<String> wrapKeys(Collection<String> keys) {
        ArrayList<String> realKeys = new ArrayList<>();
        for (String key : keys) {
            realKeys.add(wrapKey(key));
        }
        return realKeys;
    }

    // CLEAR KEYS
    public Task<Boolean> clear() {
        ArrayList keys = new ArrayList();
        RetrieveBytesRequest request = new RetrieveBytesRequest.Builder().setKeys(keys).setRetrieveAll(true).build();

        return blockstoreClient.retrieveBytes(request).continueWithTask(t -> {
                    Map<String, BlockstoreData> data = t.getResult().getBlockstoreDataMap();
                    return deleteInternal(new ArrayList<>(data.keySet()));
                });
    }

    // DELETE KEYS
    public Task<Boolean> delete(Collection<String> keys) {
        // Keys are wrapped here, so callers pass the same unprefixed names they used with set.
        return deleteInternal(wrapKeys(keys));
    }

    // GET ALL KEYS
    public Task<Map<String, String>> get() {
        return getInternal();
    }

    // STORE KEY-VALUE
    public Task<Integer> set(String key, String value) {
        return setInternal(wrapKey(key), value);
    }
}
