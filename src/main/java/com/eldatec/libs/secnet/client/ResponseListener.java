package com.eldatec.libs.secnet.client;

/**
 * Told the response of a request that HttpClient ran asynchronously.
 */
public interface ResponseListener {
    void onResult(HttpResponse response);
}
