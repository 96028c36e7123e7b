/*
 * Continuation object for d.a. invokeSuspend records the resumed result in c and calls d.a(null,
 * this), so the call resumes from the state kept in this object.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.renderer;

import tennis.core.SuspendContinuation;
import tennis.core.SuspendContinuationImpl;

public final class c extends SuspendContinuationImpl {
    public d a;
    public com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.renderer.events.handlers.e b;
    public Object c;
    public int e;
    public final d d;

    public c(d owner, SuspendContinuation completion) {
        super(completion);
        // d is the owner whose a method is resumed; fields a and b start as null.
        d = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        c = result;
        // Flags the resumed call before re-entering the suspend function
        e |= 0x80000000;
        return d.a(null, this);
    }
}
