package com.eldatec.libs.secnet.client;

/**
 * A request or response body: its bytes, and the same as text.
 */
public class HttpBody {
    private final byte[] rawBody;
    private final String stringBody;

    public HttpBody(final byte[] rawBody, final String stringBody) {
        this.rawBody = rawBody;
        this.stringBody = stringBody;
    }

    public byte[] getRawBody() {
        return rawBody;
    }

    public String getStringBody() {
        return stringBody;
    }
}
