/*
 * Background thread that fetches one config payload over HTTP and hands it, decoded as UTF-8, to a
 * source listener. run builds the URL from the context, the extra parameters and the debug flag.
 * It opens a plain connection in debug mode and a TFGSecureUrlConnection one otherwise, then
 * delegates reading to downloadFile. Success goes to onSuccess and any exception to onError, both
 * called on this thread.
 */
package com.eldatec.libs.remoteconfig;

import android.content.Context;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.secnet.TFGSecureUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.text.Charsets;

public final class RemoteConfigDownloader extends Thread {

    private final Context context;
    private final Map<String, String> additionalUrlParams;
    private final RemoteConfigSource.Listener communicationListener;
    private final boolean isDebug;

    public RemoteConfigDownloader(@NotNull Context context, @Nullable Map<String, String> additionalUrlParams, @NotNull RemoteConfigSource.Listener communicationListener, boolean isDebug) {
        super();
        this.context = context;
        this.additionalUrlParams = additionalUrlParams;
        this.communicationListener = communicationListener;
        this.isDebug = isDebug;
    }

    /**
     * Reads the whole response body into memory in chunks of 1024 bytes and always disconnects
     * afterwards.
     */
    private final byte[] downloadFile(HttpURLConnection urlConnection) throws IOException {
        byte[] bytes;

        // The header must be set before getContentLength opens the connection, because
        // HttpURLConnection refuses request properties once connected.
        urlConnection.setRequestProperty("Authorization", RemoteConfigUrl.getAuthProperty(this.isDebug));

        int contentLength = urlConnection.getContentLength();
        // getContentLength returns -1 when the server sends no length; the buffer then starts at
        // 8192 bytes and grows.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(contentLength > 0 ? contentLength : 8192);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream);
        try {
            byte[] data = new byte[1024];
            // An error status makes getInputStream throw IOException, which run reports through
            // onError.
            InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

            int count;
            while ((count = inputStream.read(data)) >= 0) {
                bufferedOutputStream.write(data, 0, count);
            }

            // Flushing moves the last buffered bytes into the byte array before it is copied;
            // without it the tail of the payload would be missing.
            bufferedOutputStream.flush();
        } finally {
            urlConnection.disconnect();
        }

        bytes = byteArrayOutputStream.toByteArray();
        return bytes;
    }

    @Override
    public void run() {
        Logger.log(this, "Downloading remote config from server");

        try {
            String url = RemoteConfigUrl.get(context, this.additionalUrlParams, this.isDebug);
            Logger.log(this, "Using URL: %s", url);

            long startTime = System.currentTimeMillis();
            URLConnection urlConnection = this.isDebug ? (new URL(url)).openConnection() : TFGSecureUrlConnection.getSecureURLConnection(context, url);
            // Hitting either timeout throws, and the fetch ends in onError.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(30000);

            // A non-HTTP connection fails this cast with ClassCastException, which is also
            // reported through onError.
            byte[] data = this.downloadFile((HttpURLConnection) urlConnection);

            Logger.log(this, "Payload downloaded successfully - Response code: " + ((HttpURLConnection) urlConnection).getResponseCode() + ", time " + "spent: " + (System.currentTimeMillis() - startTime) + " ms");
            this.communicationListener.onSuccess(new String(data, Charsets.UTF_8));
        } catch (Exception e) {
            Logger.warn(this, "Problems while fetching payload", e);
            this.communicationListener.onError(e);
        }

    }
}
