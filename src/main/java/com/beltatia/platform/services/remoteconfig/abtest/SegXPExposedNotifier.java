/*
 * Posts a JSON body with a tracking id and a list of experiment slugs to the experiments tracking
 * endpoint, on its own thread. The companion builds that endpoint from the staging or production
 * base URL. run opens the connection with fixed timeouts, writes the body, opens the response and
 * disconnects.
 */
package com.beltatia.platform.services.remoteconfig.abtest;

import com.eldatec.libs.core.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public final class SegXPExposedNotifier extends Thread {
    /**
     * The experiments servers; a host or test may point them elsewhere.
     */
    @NotNull
    public static String SEGXP_PRODUCTION_URL = "https://experiments-manager.studio.example";
    @NotNull
    public static String SEGXP_STAGING_URL = "https://experiments-manager.stag.studio.example";
    @NotNull
    private static final String TRACK_ENDPOINT = "/api/v1/experiments/trackings";
    @NotNull
    private final List<String> segXPSlugs;
    @NotNull
    private final String trackingValue;
    @NotNull
    private final URL url;
    @NotNull
    public static final Companion Companion = new Companion();
    /**
     * Timeouts in milliseconds: 10 seconds to connect and 30 to read.
     */
    private static final int SEGXP_CONNECT_TIMEOUT = 10000;
    private static final int SEGXP_READ_TIMEOUT = 30000;

    public static final class Companion {
        private Companion() {
        }

        @NotNull
        public final URL getSegXPURL(boolean staging) {
            try {
                // The base fields are read on each call, so a changed base URL applies to URLs
                // built after the change.
                return new URL((staging ? SegXPExposedNotifier.SEGXP_STAGING_URL : SegXPExposedNotifier.SEGXP_PRODUCTION_URL) + SegXPExposedNotifier.TRACK_ENDPOINT);
            } catch (MalformedURLException e) {
                throw sneakyThrow(e);
            }
        }
    }

    public SegXPExposedNotifier(@NotNull List<String> segXPSlugs, @NotNull String trackingValue, @NotNull URL url) {
        this.segXPSlugs = segXPSlugs;
        this.trackingValue = trackingValue;
        this.url = url;
    }

    private final HttpURLConnection getConnection(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(SEGXP_CONNECT_TIMEOUT);
        connection.setReadTimeout(SEGXP_READ_TIMEOUT);
        return (HttpURLConnection) connection;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public void run() {
        try {
            super.run();
            HttpURLConnection connection = getConnection(this.url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            StringBuilder slugs = new StringBuilder();
            for (String slug : this.segXPSlugs) {
                if (slugs.length() > 0) {
                    slugs.append(',');
                }
                // JSONObject.quote escapes and wraps each slug; slugs "a" and "b" with tracking
                // value "t" give {"tracking_id":"t", "experiment_slugs":["a","b"]}.
                slugs.append(JSONObject.quote(slug));
            }
            String str = "{\"tracking_id\":" + JSONObject.quote(this.trackingValue) + ", \"experiment_slugs\":[" + slugs + "]}";
            byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, not the character count, so non-ASCII
            // text still matches the declared size.
            connection.setFixedLengthStreamingMode(bytes.length);
            connection.connect();
            try (OutputStream os = connection.getOutputStream()) {
                os.write(bytes);
            }
            // Opening the response stream completes the exchange. HttpURLConnection throws here
            // for error statuses; this is logged as a warning instead of thrown, and the
            // connection is disconnected either way.
            try (InputStream is = connection.getInputStream()) {
            } catch (Exception e) {
                Logger.warn(this, "Error notifying Segxp", e);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Failures while connecting or writing the body are rethrown unchecked and end this
            // thread.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The return type is RuntimeException so callers can write throw sneakyThrow(e). The
        // unchecked cast is erased, so the original exception propagates and the method never
        // returns normally.
        throw (T) thrown;
    }
}
