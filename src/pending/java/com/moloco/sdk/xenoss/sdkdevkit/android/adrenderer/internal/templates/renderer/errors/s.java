/*
 * Abstract base that holds a message and two boolean flags, all fixed at construction. It also
 * holds one shared lazily built value d, whose factory is created once in the static initializer.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.renderer.errors;

import tennis.core.LazyValue;

public abstract class s {
    public static final LazyValue d;
    public final String a;
    public final boolean b;
    public final boolean c;

    static {
        com.moloco.sdk.service_locator.l factory = new com.moloco.sdk.service_locator.l(7);
        d = new LazyValue(factory);
    }

    public s(String message, boolean retryable, boolean fatal) {
        this.a = message;
        this.b = retryable;
        this.c = fatal;
    }

    public String a() {
        return a;
    }
}
