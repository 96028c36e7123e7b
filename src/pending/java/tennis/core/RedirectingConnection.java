/*
 * Opens an HTTP or HTTPS connection to a request's URL and follows 3xx redirects by hand, using a
 * timeout from ConfigHolder for both connecting and reading. followRedirects returns the first
 * non-redirect connection and stores it so that close can disconnect it. It returns null when the
 * connection is not HTTP, when a redirect has no Location, when the target has no protocol or a
 * scheme other than http or https, or after 20 hops.
 */
package tennis.core;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;

public final class RedirectingConnection implements Closeable {
    public HttpURLConnection currentConnection;
    public ValueSupplier CachedConfig;
    public ConnectionRequest startRequest;

    public final HttpURLConnection followRedirects(ConnectionRequest request) throws IOException {
        this.CachedConfig = new DefaultSupplier(5);
        this.startRequest = request;
        ((Integer) this.CachedConfig.getValue()).getClass();
        ConnectionRequest req = this.startRequest;
        req.getClass();
        Set disallowRedirects = SharedSets.values;
        AppClock defaultClock = Services.instance.clock;
        ConfigFlag timeoutFlag = ConfigFlags.httpTimeout;
        // The same timeout, in milliseconds, applies to both connect and read on every hop.
        int timeout = (Integer) ConfigHolder.instance.values.get(timeoutFlag);
        int redirectsCount = 0;
        URL url = new URL(req.url);
        // Redirects are followed by hand, opening at most 20 connections.
        while (++redirectsCount <= 20) {
            URLConnection openConnection = url.openConnection();
            openConnection.setConnectTimeout(timeout);
            openConnection.setReadTimeout(timeout);
            if (!(openConnection instanceof HttpURLConnection)) {
                LogUtil.warn("Invalid protocol.");
                return null;
            }
            HttpURLConnection httpURLConnection = (HttpURLConnection) openConnection;
            ConnectionTracker headerTracker = new ConnectionTracker();
            headerTracker.onRequest(httpURLConnection, null);
            // Automatic redirects are turned off so that each 3xx reaches this loop and its target
            // scheme can be checked.
            httpURLConnection.setInstanceFollowRedirects(false);
            int responseCode = httpURLConnection.getResponseCode();
            headerTracker.onResponse(httpURLConnection, responseCode);
            // Any status outside 300 to 399, errors included, ends the loop, and that connection
            // is handed back as is.
            if (responseCode / 100 != 3) {
                this.currentConnection = httpURLConnection;
                return httpURLConnection;
            }
            String location = httpURLConnection.getHeaderField("Location");
            if (location == null) {
                LogUtil.warn("Missing Location header in redirect");
                httpURLConnection.disconnect();
                return null;
            }
            // Location is resolved against the current URL, so relative targets such as /next
            // work.
            URL newUrl = new URL(url, location);
            String nextProtocol = newUrl.getProtocol();
            if (nextProtocol == null) {
                LogUtil.warn("Protocol is null");
                return null;
            }
            if (!nextProtocol.equals("http") && !nextProtocol.equals("https")) {
                LogUtil.warn("Unsupported scheme: ".concat(nextProtocol));
                httpURLConnection.disconnect();
                return null;
            }
            String message = "Redirecting to " + location;
            int logLevel = DebugLog.level;
            DebugLog.debug(message);
            // Each redirecting connection is disconnected before the next hop is opened.
            httpURLConnection.disconnect();
            url = newUrl;
        }
        LogUtil.warn("Too many redirects (20)");
        return null;
    }

    @Override
    public final void close() {
        // Does nothing if followRedirects never returned a connection.
        HttpURLConnection connection = this.currentConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }
}
