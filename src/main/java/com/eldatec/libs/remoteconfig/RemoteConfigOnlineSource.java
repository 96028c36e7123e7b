/*
 * Fetches the remote config by starting a RemoteConfigDownloader and hands its outcome to the
 * caller's listener on the main thread. retrieve builds a wrapping listener that posts each
 * callback through a Handler bound to the main Looper. It stores that wrapper so
 * getInternalListenerReference can return it, then passes it with the context, extra URL
 * parameters and debug flag to the downloader. Each retrieve call replaces the stored wrapper.
 */
package com.eldatec.libs.remoteconfig;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RemoteConfigOnlineSource implements RemoteConfigSource
{
    private final Context context;
    @Nullable private final Map<String, String> additionalUrlParams;
    private final boolean debug;
    @Nullable private Listener internalListener;

    /**
     * Bound to the main Looper in the constructor whatever thread builds the object, so callbacks
     * reach the caller on the main thread.
     */
    final Handler mainHandler;

    public RemoteConfigOnlineSource(@NotNull Context context, @Nullable Map<String, String> additionalUrlParams, boolean debug)
    {
        this.context = Objects.requireNonNull(context);
        this.additionalUrlParams = additionalUrlParams;
        this.debug = debug;

        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void retrieve(@Nullable final Listener listener)
    {
        // Wraps the listener so that its callbacks are posted to the main thread
        internalListener = new Listener() {
            @Override
            public void onError(@Nullable final Exception e)
            {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // A null listener is allowed; the result is posted and then dropped.
                        if (listener != null)
                        {
                            listener.onError(e);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(@Nullable final String response)
            {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                        {
                            listener.onSuccess(response);
                        }
                    }
                });
            }
        };

        // The downloader gets the wrapper rather than the caller's listener.
        new RemoteConfigDownloader(context, additionalUrlParams, internalListener, debug).start();
    }

    /**
     * Null until the first retrieve; afterwards it is the wrapper from the latest call.
     */
    @Nullable
    public final Listener getInternalListenerReference()
    {
        return internalListener;
    }
}
