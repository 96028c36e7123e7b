/*
 * Continuation object for n1.u. invokeSuspend keeps the resumed result in c and calls n1.u(null,
 * this), so the function resumes from the SavedValue slots a and b held here.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast;

import tennis.core.SavedValue;
import tennis.core.SuspendContinuation;
import tennis.core.SuspendContinuationImpl;

public final class l1 extends SuspendContinuationImpl {
    public SavedValue a;
    public SavedValue b;
    public Object c;
    public int d;

    @Override
    public final Object invokeSuspend(Object result) {
        this.c = result;
        // Flags the resumed call before re-entering the suspend function
        d |= 0x80000000;
        return n1.u(null, this);
    }

    public l1(SuspendContinuation completion) {
        super(completion);
    }
}
