// Stand-in for the libraries' secure connection helper, whose hardening (such as pinned keys) the callers don't show: it opens
// the URL's own connection, so HTTPS gets the platform's certificate checks and the stand-in servers on this machine are reached.
package com.eldatec.libs.secnet;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public final class TFGSecureUrlConnection {
    private TFGSecureUrlConnection() {
    }

    public static URLConnection getSecureURLConnection(Context context, String url) throws IOException {
        return new URL(url).openConnection();
    }
}
