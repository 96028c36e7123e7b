/*
 * Holds a single Payload reference in a final field.
 */
package com.moloco.sdk.internal.ortb;

import tennis.ads.Payload;

public final class ValueHolder {
    public final Payload data;

    public ValueHolder(Payload payload) {
        data = (Payload) payload;
    }
}
