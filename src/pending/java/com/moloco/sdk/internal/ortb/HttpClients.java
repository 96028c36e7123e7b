/*
 * Holds one static LazyValue client, built on first access by an AcmHttpLambda constructed with
 * the argument 10.
 */
package com.moloco.sdk.internal.ortb;

import com.moloco.sdk.acm.http.AcmHttpLambda;

import tennis.ads.LazyValue;

public abstract class HttpClients {
    // Created lazily on first access.
    public static final LazyValue client;

    static {
        AcmHttpLambda initializer = new AcmHttpLambda(10);
        client = new LazyValue(initializer);
    }
}
