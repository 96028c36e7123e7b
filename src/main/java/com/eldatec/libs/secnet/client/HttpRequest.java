package com.eldatec.libs.secnet.client;

import java.util.Map;

/**
 * One request for HttpClient: the URL, method, headers and body, with its timeouts and handling flags.
 */
public class HttpRequest {
    String url;
    String method = "GET";
    Map<String, String> headers;
    HttpBody body;
    String encoding = "UTF-8";
    int connectTimeout = 10000;
    int readTimeout = 30000;
    boolean handleResponseInBackground;
    boolean secureNetworkingEnabled = true;

    public HttpRequest withUrl(final String url) {
        this.url = url;
        return this;
    }

    public String buildUrl() {
        return url;
    }
}
