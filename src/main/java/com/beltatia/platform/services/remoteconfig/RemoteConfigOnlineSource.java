package com.beltatia.platform.services.remoteconfig;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of a {@link RemoteConfigSource} which downloads the remote configuration file
 * from the remote service
 */
public final class RemoteConfigOnlineSource implements RemoteConfigSource {

    @NotNull
    private final Context context;
    /**
     * Bound to the main looper, so results reach the caller's listener on the main thread
     * whichever thread called retrieve().
     */
    @NotNull
    final Handler mainHandler;
    @Nullable
    private final Map<String, String> additionalUrlParams;
    private final boolean debug;
    @Nullable
    private RemoteConfigSource.Listener internalListener;

    /**
     * Default constructor
     *
     * @param context The application context to build the request URL from
     * @param additionalURLParams The additional URL parameters to add to the download request
     * @param debug If set to true, will use the staging server and credentials
     */
    public RemoteConfigOnlineSource(@NotNull Context context,
                                    @Nullable Map<String, String> additionalURLParams,
                                    boolean debug) {
        this.context = context;
        this.additionalUrlParams = additionalURLParams;
        this.debug = debug;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns the wrapper created by the latest retrieve() call; null before the first call.
     */
    @Nullable
    public final Listener getInternalListenerReference$platform_release() {
        return this.internalListener;
    }

    /**
     * A null listener is allowed; the result is then dropped.
     */
    private static void postError(Listener listener, Exception exception) {
        if (listener != null) {
            listener.onError(exception);
        }
    }

    private static void postSuccess(Listener listener, String json) {
        if (listener != null) {
            listener.onSuccess(json);
        }
    }

    /**
     * Launches the retrieval request.
     *
     * @param listener The listener where the result will be acknowledged. May be null if no callback
     *                 is needed
     */
    @Override
    public void retrieve(@Nullable Listener listener) {
        // Wraps the listener so that results are delivered on the main thread
        this.internalListener = new Listener() {
            @Override
            public void onError(@Nullable final Exception exception) {
                mainHandler.post(() -> postError(listener, exception));
            }

            @Override
            public void onSuccess(@Nullable final String json) {
                mainHandler.post(() -> postSuccess(listener, json));
            }
        };
        // Each call starts a new download thread and replaces internalListener.
        new RemoteConfigDownloader(
                context,
                additionalUrlParams,
                internalListener,
                debug
        ).start();
    }
}
