/*
 * Contract for fetching remote config text, which reports either the raw response or an exception
 * to a listener.
 */
package com.eldatec.libs.remoteconfig;

import org.jetbrains.annotations.Nullable;

public interface RemoteConfigSource
{
    void retrieve(@Nullable Listener listener);

    interface Listener
    {
        void onSuccess(@Nullable String response);

        void onError(@Nullable Exception e);
    }
}
