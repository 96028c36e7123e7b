/*
 * Sends HTTP requests either synchronously or on a fixed thread pool, writing headers and an
 * optional raw or text body, and reads the response into an HttpResponse. Redirects with status
 * 301, 302 or 303 are followed by re-running the request with the resolved Location until
 * MAX_REDIRECTS is reached. Errors while opening the connection, writing the body or reading the
 * response produce a client-failure response with status 0 instead of an exception; in the read
 * stage the status code, headers and error body are added where they can be obtained. Asynchronous
 * results go to the listener either on the pool thread or on the main looper, depending on
 * request.handleResponseInBackground.
 */
package com.eldatec.libs.secnet.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.secnet.TFGSecureUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class HttpClient {

    private ExecutorService executorService;
    private Handler mainThreadHandler;

    /**
     * attempts starts at 0 and a redirect is followed only while attempts < 20, so at most 20
     * redirects are followed and the 21st redirect response is returned as it is.
     */
    static final int MAX_REDIRECTS = 20;

    public HttpClient(final int threadPoolSize) {
        // Requests beyond threadPoolSize wait in the executor's unbounded queue.
        executorService = Executors.newFixedThreadPool(threadPoolSize);
        // Bound to the main looper so that listeners not marked for background handling run on the
        // UI thread.
        mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    public void executeAsync(final Context context, final HttpRequest request) {
        executeAsync(context, request, null);
    }

    public void executeAsync(final Context context, final HttpRequest request, @Nullable final ResponseListener listener) {

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final HttpResponse response = execute(context, request);

                // Without a listener the response is discarded once the request completes.
                if (listener == null) {
                    return;
                }

                if (request.handleResponseInBackground) {
                    listener.onResult(response);
                } else {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(response);
                        }
                    });
                }
            }
        });
    }

    public HttpResponse execute(final Context context, final HttpRequest request) {
        return execute(context, request, 0);
    }

    @SuppressWarnings("ConstantConditions")
    private HttpResponse execute(final Context context, final HttpRequest request, final int attempts) {

        // The URL is rebuilt on every call, so a redirect's recursive call uses the URL set
        // through withUrl below.
        final String requestURL = request.buildUrl();
        Logger.log(this, "Invoking: " + requestURL);

        HttpURLConnection conn;
        try {
            if (request.secureNetworkingEnabled) {
                conn = (HttpURLConnection) TFGSecureUrlConnection.getSecureURLConnection(context, requestURL);
            } else {
                conn = (HttpURLConnection) new URL(requestURL).openConnection();
            }
            conn.setRequestMethod(request.method.toString());
        } catch (final Exception ex) {
            Logger.warn(this, "Unable to open connection", ex);
            // Opening the connection or setting the method failed, so the response has only status
            // 0 and the failure message.
            return HttpResponse.forClientFailure(ex);
        }

        // Headers
        final Map<String, String> headers = request.headers;
        if (headers != null) {
            for (final Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        conn.setDoInput(true);
        conn.setConnectTimeout(request.connectTimeout);
        conn.setReadTimeout(request.readTimeout);

        // Body
        final HttpBody body = request.body;
        if (body != null) {
            conn.setDoOutput(true);
            OutputStreamWriter writer = null;

            try {
                // A raw byte body takes precedence; otherwise the string body is encoded with
                // request.encoding.
                if (request.body.getRawBody() != null) {
                    final OutputStream os = conn.getOutputStream();
                    os.write(request.body.getRawBody());
                    os.flush();
                } else {
                    writer = new OutputStreamWriter(conn.getOutputStream(), request.encoding);
                    writer.write(request.body.getStringBody());
                    writer.flush();
                }
            } catch (final Exception ex) {
                Logger.warn(this, "Unable to output data", ex);
                try {
                    // Disconnect is best effort, and its errors are swallowed so that the write
                    // failure is what gets returned.
                    conn.disconnect();
                } catch (final Exception ignored) { }
                return HttpResponse.forClientFailure(ex);
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (final Exception ignored) { }
            }
        }

        // Obtain response
        try {
            // Automatic following is off, so redirects go through the counted recursion below.
            conn.setInstanceFollowRedirects(false);
            conn.connect();

            final int statusCode = conn.getResponseCode();
            // Check for a redirect request
            if (statusCode == HttpURLConnection.HTTP_SEE_OTHER || statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                // Get new location header
                String location = conn.getHeaderField("Location");

                // A missing or empty Location, or an exhausted redirect count, falls through and
                // the 3xx response itself is read and returned; 307 and 308 are never followed.
                if (!TextUtils.isEmpty(location) && attempts < MAX_REDIRECTS) {
                    // The same request object is passed on with its URL set to the resolved
                    // location.
                    request.withUrl(getFinalUrl(request.url, location));
                    conn.disconnect();
                    return execute(context, request, attempts + 1);
                }
            }

            final HttpResponse response = new HttpResponse();
            response.statusCode = conn.getResponseCode();
            response.statusMessage = conn.getResponseMessage();
            // Only an exact "gzip" Content-Encoding is unwrapped; any other encoding is read as it
            // is.
            response.body = readStream("gzip".equals(conn.getContentEncoding()) ? new GZIPInputStream(conn.getInputStream()) : conn.getInputStream());
            response.headers = conn.getHeaderFields();
            conn.disconnect();

            Logger.log(this, "Response: %d %s", response.getStatusCode(), response.getStatusMessage());

            return response;
        } catch (final Exception ex) {
            final HttpResponse errorResponse = HttpResponse.forClientFailure(ex);
            errorResponse.headers = conn.getHeaderFields();
            // Each extraction has its own try, so one failure doesn't lose the others.
            try {
                errorResponse.statusCode = conn.getResponseCode();
            } catch (final Exception ignored) {
            }
            try {
                errorResponse.body = conn.getErrorStream() != null ? readStream(conn.getErrorStream()) : null;
            } catch (final Exception ignored) {
            }
            Logger.warn(this, "Response error: " + errorResponse.getStatusCode() + " " + errorResponse.getStatusMessage(), ex);
            return errorResponse;
        }
    }

    private String getFinalUrl(final String originalUrl, final String location) {
        // Resolves the Location value, absolute or relative, against the original URL.
        return URI.create(originalUrl).resolve(location).toString();
    }

    private HttpBody readStream(final InputStream source) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            final byte[] chunk = new byte[1024];
            int dataSize;

            // Copies the stream in 1 KB chunks until read returns -1.
            while ((dataSize = source.read(chunk, 0, chunk.length)) != -1) {
                out.write(chunk, 0, dataSize);
            }

            out.flush();
        } finally {
            // Both streams are closed even if the copy fails, and close errors are swallowed.
            try {
                out.close();
            } catch (final Exception ignored) { }
            try {
                source.close();
            } catch (final Exception ignored) { }
        }

        final byte[] rawBody = out.toByteArray();
        // The text is decoded with the platform default charset (UTF-8 on Android), whatever the
        // response declares.
        return new HttpBody(rawBody, new String(rawBody));
    }
}
