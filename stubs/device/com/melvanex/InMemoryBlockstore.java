/* Stand-in for the device's Block Store (Play services), a Robolectric shadow that the tests and the start compile. */
package com.melvanex;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.DeleteBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/** The device's Block Store, kept in memory, handed out by Blockstore.getClient. */
@Implements(Blockstore.class)
public class InMemoryBlockstore {
    public static final Map<String, byte[]> stored = new ConcurrentSkipListMap<>();

    @Implementation
    protected static BlockstoreClient getClient(Context context) {
        return new BlockstoreClient() {
            @Override
            public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
                // A null API key, whereas Block Store's real client has one.
                return null;
            }

            @Override
            public Task<Boolean> deleteBytes(DeleteBytesRequest request) {
                boolean deleted = false;
                for (String key : request.getKeys()) {
                    deleted |= stored.remove(key) != null;
                }
                return Tasks.forResult(deleted);
            }

            @Override
            public Task<Boolean> isEndToEndEncryptionAvailable() {
                // Always false here, whereas the real service reports what the device supports.
                return Tasks.forResult(false);
            }

            @Override
            public Task<byte[]> retrieveBytes() {
                return Tasks.forResult(stored.get(DEFAULT_BYTES_DATA_KEY));
            }

            // This stub ignores the request and returns every stored entry, whereas Block Store
            // returns only the requested keys unless all are asked for.
            @Override
            public Task<RetrieveBytesResponse> retrieveBytes(RetrieveBytesRequest request) {
                try {
                    Constructor<RetrieveBytesResponse.BlockstoreData> data = RetrieveBytesResponse.BlockstoreData.class
                            .getDeclaredConstructor(byte[].class, String.class);
                    data.setAccessible(true);
                    List<RetrieveBytesResponse.BlockstoreData> entries = new ArrayList<>();
                    for (Map.Entry<String, byte[]> entry : stored.entrySet()) {
                        entries.add(data.newInstance(entry.getValue(), entry.getKey()));
                    }
                    Constructor<RetrieveBytesResponse> response = RetrieveBytesResponse.class
                            .getDeclaredConstructor(Bundle.class, List.class);
                    response.setAccessible(true);
                    return Tasks.forResult(response.newInstance(new Bundle(), entries));
                } catch (ReflectiveOperationException e) {
                    return Tasks.forException(e);
                }
            }

            @Override
            public Task<Integer> storeBytes(StoreBytesData data) {
                stored.put(data.getKey(), data.getBytes());
                return Tasks.forResult(data.getBytes().length);
            }
        };
    }
}
