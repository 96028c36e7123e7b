/*
 * Fetches the remote config payload on its own thread. run() builds the request URL from
 * RemoteConfigUrl and opens a plain connection in debug mode or a secure one otherwise.
 * downloadFile adds the Authorization header and reads the whole body into memory. The body is
 * decoded as UTF-8 and passed to onSuccess; an exception from building the URL, connecting or
 * reading is passed to onError instead. Both callbacks run on the thread executing run().
 */
package com.beltatia.platform.services.remoteconfig;

import android.content.Context;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.secnet.TFGSecureUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.text.Charsets;

public final class RemoteConfigDownloader extends Thread {
    @NotNull
    private final Context context;
    @NotNull
    private final RemoteConfigSource.Listener communicationListener;
    @Nullable
    private final Map<String, String> additionalUrlParams;
    private final boolean isDebug;

    /**
     * Default constructor
     *
     * @param context The context to get the request parameters from
     * @param params The additional URL parameters to add to the download url
     * @param communicationListener The listener where to notify the result
     * @param isDebug true if using debug server, false otherwise
     */
    public RemoteConfigDownloader(@NotNull Context context,
                                  @Nullable Map<String, String> params,
                                  @NotNull RemoteConfigSource.Listener communicationListener,
                                  boolean isDebug) {
        super();
        this.context = context;
        this.additionalUrlParams = params;
        this.communicationListener = communicationListener;
        this.isDebug = isDebug;
    }

    @NotNull
    private final byte[] downloadFile(@NotNull HttpURLConnection connection) throws IOException {
        // The header must be set before getContentLength, because that call connects, and
        // HttpURLConnection rejects request properties once connected.
        connection.setRequestProperty("Authorization", RemoteConfigUrl.getAuthProperty(isDebug));
        int contentSize = connection.getContentLength();
        // getContentLength returns -1 when the server gives no length, so the buffer then starts
        // at 8192 bytes; either way this only presizes it and it still grows.
        ByteArrayOutputStream byteArrayOutputStream =
                new ByteArrayOutputStream(contentSize > 0 ? contentSize : 8192);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream);
        try {
            byte[] buffer = new byte[1024];
            BufferedInputStream bufferedInputStream =
                    new BufferedInputStream(connection.getInputStream());
            while (true) {
                int bytesRead = bufferedInputStream.read(buffer);
                // A negative count is end of stream, so the loop copies every chunk until then; an
                // empty body yields a zero-length array.
                if (bytesRead < 0) {
                    break;
                }
                bufferedOutputStream.write(buffer, 0, bytesRead);
            }
            // Without the flush, up to the last 8192 buffered bytes would not yet be in the byte
            // array when it is read.
            bufferedOutputStream.flush();
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArray.getClass();
            return byteArray;
        } finally {
            // Runs on success and on failure, so the connection is released even when reading
            // throws.
            connection.disconnect();
        }
    }

    /**
     * Starts the download
     */
    @Override
    public void run() {
        Logger.log(this, "Downloading remote config from server");
        try {
            String url = RemoteConfigUrl.get(context, additionalUrlParams, isDebug);
            Logger.log(this, "Using URL: %s", url);
            long startTime = System.currentTimeMillis();
            URLConnection urlConnection;
            if (isDebug) {
                urlConnection = new URL(url).openConnection();
            } else {
                urlConnection = TFGSecureUrlConnection.getSecureURLConnection(context, url);
            }
            // Connecting may take up to 10 seconds and each read may wait up to 30 seconds before
            // a timeout exception goes to onError.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(30000);
            // A connection that is not HTTP fails this cast with ClassCastException, which is
            // caught below and reported through onError.
            byte[] byteArray = downloadFile((HttpURLConnection) urlConnection);
            Logger.log(this, "Payload downloaded successfully - Response code: " +
                    ((HttpURLConnection) urlConnection).getResponseCode() + ", time spent: " +
                    (System.currentTimeMillis() - startTime) + " ms");
            communicationListener.onSuccess(new String(byteArray, Charsets.UTF_8));
        } catch (Exception e) {
            Logger.warn(this, "Problems while fetching payload", e);
            communicationListener.onError(e);
        }
    }
}
