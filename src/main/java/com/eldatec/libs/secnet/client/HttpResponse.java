/*
 * Holds the result of an HttpClient call; its fields are package-private and are filled in
 * directly by HttpClient. A status of 0 marks a client-side failure, and the exception message is
 * carried in statusMessage. The accessors return null or an empty map when the body or headers are
 * absent.
 */
package com.eldatec.libs.secnet.client;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.eldatec.libs.core.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {

    int statusCode;
    String statusMessage;
    HttpBody body;
    Map<String, List<String>> headers;

    public static HttpResponse forClientFailure(final Throwable err) {
        final HttpResponse response = new HttpResponse();
        response.statusCode = 0;
        // Example: an exception with message "timeout" gives statusMessage "Client failure:
        // timeout", and the body and headers stay null.
        response.statusMessage = "Client failure: " + err.getMessage();
        return response;
    }

    public String getBody() {
        if (body == null) return null;
        return body.getStringBody();
    }

    @Nullable
    public JSONObject getBodyAsJson() {
        final String plainBody = getBody();
        // A null or empty body returns null without parsing; invalid JSON is logged and also
        // returns null.
        if (TextUtils.isEmpty(plainBody)) return null;
        try {
            return new JSONObject(plainBody);
        } catch (JSONException err) {
            Logger.warn(this, "Couldn't parse body", err);
        }
        return null;
    }

    public Map<String, List<String>> getHeaders() {
        // With no headers this returns a raw empty map; otherwise it returns a read-only view that
        // still reflects the underlying map.
        return headers == null ? Collections.EMPTY_MAP : Collections.unmodifiableMap(headers);
    }

    public byte[] getRawBody() {
        if (body == null) return null;
        return body.getRawBody();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public String toString() {
        return "HttpResponse[code=" + statusCode + ", message='" + statusMessage + "']";
    }
}
