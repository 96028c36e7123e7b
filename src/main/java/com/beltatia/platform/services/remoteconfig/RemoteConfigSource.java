package com.beltatia.platform.services.remoteconfig;

import org.jetbrains.annotations.Nullable;

/**
 * A source returned data through a Listener. Which thread runs the callbacks is up to the
 * implementation; the online source uses the main thread.
 */
public interface RemoteConfigSource {

    /**
     * Starts the data retrieval process
     *
     * @param listener The listener where the result will be acknowledged. May be null if no callback
     *                 is needed
     */
    void retrieve(@Nullable Listener listener);

    /**
     * Interface to handle how the retriever will handle the returned result
     */
    interface Listener {

        /**
         * Handler for when the process is completed successfully
         *
         * @param json The JSON payload retrieved
         */
        void onSuccess(@Nullable String json);

        /**
         * Handler for when the process is NOT completed
         *
         * @param error The error that happened during the process
         */
        void onError(@Nullable Exception error);
    }
}
