package com.melvanex;

import android.content.ContextWrapper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tennis.core.BlockstoreFeatures;
import tennis.core.BlockstoreService;
import tennis.core.BlockstoreServiceClient;
import tennis.core.Checks;
import tennis.core.ClientFeature;
import tennis.core.EmptyApiOptions;
import tennis.core.Errors;
import tennis.core.KeyDeletionCall;
import tennis.core.KeyDeletionRequest;
import tennis.core.KeyReadRequest;
import tennis.core.KeyReadResponse;
import tennis.core.KeyStoreCall;
import tennis.core.KeyStoreRequest;
import tennis.core.ServiceSettings;
import tennis.core.StoredBytes;
import tennis.core.WriteCallBuilder;
import tennis.core.WriteCalls;

/**
 * Block store wrapper. Keys are stored with the package name and a dot in front, and values are
 * stored as UTF-8 bytes.
 */
public class WildlifeBlockStore {
    private static final String TAG = "WildlifeBlockStore";
    private final BlockstoreService blockstoreClient;
    private final String keyPrefix;

    public WildlifeBlockStore(ContextWrapper contextWrapper) {
        if (contextWrapper == null) {
            Errors.fail("Invalid context wrapper: null");
            throw new NullPointerException();
        }

        blockstoreClient = new BlockstoreServiceClient(contextWrapper, null,
                BlockstoreServiceClient.SERVICE_API, ServiceSettings.DEFAULT, EmptyApiOptions.INSTANCE);
        // For example, package "com.example.game" stores key "coins" as "com.example.game.coins".
        keyPrefix = contextWrapper.getPackageName() + ".";
    }

    private Task<Boolean> deleteInternal(List<String> keys) {
        new ArrayList<>();
        Checks.checkNotNull(keys, "Keys cannot be set to null");
        KeyDeletionRequest request = new KeyDeletionRequest(keys, false);
        BlockstoreServiceClient client = (BlockstoreServiceClient) blockstoreClient;
        WriteCallBuilder builder = WriteCalls.builder();
        builder.features = new ClientFeature[]{BlockstoreFeatures.DELETE_BYTES};
        builder.call = new KeyDeletionCall(client, request);
        builder.autoResolve = false;
        builder.methodKey = 1669;
        Task task = client.doWrite(builder.build());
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
        KeyReadRequest request = new KeyReadRequest(keys, true);

        Task<KeyReadResponse> task = ((BlockstoreServiceClient) blockstoreClient).retrieve(request);
        return task.addOnCompleteListener(t -> {
                    if (t.isSuccessful()) {
                        Log.d(TAG, "Read keys: " + Collections.unmodifiableMap(t.getResult().entries).size());
                    } else {
                        Log.e(TAG, "Failed to read keys", t.getException());
                    }
                }).continueWithTask(t -> {
                    // getResult rethrows a failed read, so the returned task fails rather than
                    // yielding an empty map.
                    Map<String, StoredBytes> data = Collections.unmodifiableMap(t.getResult().entries);
                    Map<String, String> values = new HashMap<>();
                    for (Map.Entry<String, StoredBytes> objectEntry : data.entrySet()) {
                        // Entries with null bytes are skipped.
                        if (objectEntry.getValue() != null) {
                            // If both "x" and its prefixed form are stored, they map to one key,
                            // and the survivor depends on HashMap iteration order.
                            String key = unwrapKey(objectEntry.getKey());
                            String value = new String(objectEntry.getValue().bytes, StandardCharsets.UTF_8);
                            values.put(key, value);
                        }
                    }
                    return Tasks.forResult(values);
                });
    }

    private Task<Integer> setInternal(String key, String value) {
        // value must be non-null, or this line throws before any request is made.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        Checks.checkNotEmpty(key, "key cannot be null or empty");
        KeyStoreRequest request = new KeyStoreRequest(key, bytes, true);
        BlockstoreServiceClient client = (BlockstoreServiceClient) blockstoreClient;
        WriteCallBuilder builder = WriteCalls.builder();
        builder.features = new ClientFeature[]{BlockstoreFeatures.STORE_BYTES, BlockstoreFeatures.STORE_BYTES_EXTENDED};
        builder.call = new KeyStoreCall(client, request, 15);
        builder.methodKey = 1645;
        builder.autoResolve = false;
        Task task = client.doWrite(builder.build());
        return task.addOnCompleteListener(t -> {
            if (t.isSuccessful()) {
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
        KeyReadRequest request = new KeyReadRequest(keys, true);

        // Keys from the read are already full stored names, so they skip wrapKeys, which would add
        // the prefix twice. Every returned key is deleted, prefixed or not.
        return ((BlockstoreServiceClient) blockstoreClient).retrieve(request).continueWithTask(t -> {
                    Map<String, StoredBytes> data = Collections.unmodifiableMap(((KeyReadResponse) t.getResult()).entries);
                    return deleteInternal(new ArrayList<>(data.keySet()));
                });
    }

    // DELETE KEYS
    public Task<Boolean> delete(Collection<String> keys) {
        // Callers pass unprefixed keys, the same form set and get use.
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
