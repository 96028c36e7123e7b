/*
 * Exposes a placement's loaded flag as a state stream and starts a load by launching a task in the
 * scope given at construction.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.ad.loader;

import com.moloco.sdk.internal.ilrd.p;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.f;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.renderer.e;

import tennis.core.Launchers;
import tennis.core.MutableStateStream;
import tennis.core.Scope;
import tennis.core.ScopeImpl;
import tennis.core.StateStream;
import tennis.core.StateStreams;

public final class a implements f {
    public final String a;
    public final Scope b;
    public final e c;
    public final MutableStateStream d;
    public final MutableStateStream e;

    public a(String placementId, ScopeImpl scope, e renderer) {
        a = placementId;
        b = scope;
        c = renderer;
        // Starts as false, and nothing in this class writes it afterwards.
        d = StateStreams.create(Boolean.FALSE);
        // The loaded state is exposed through the same stream
        e = d;
    }

    @Override
    public final void a(long loadTimeoutMs, com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.e ac) {
        // The task receives this instance, the timeout in milliseconds and the callback. Each call
        // launches a separate task and does not wait for or cancel earlier ones.
        p loadTask = new p(this, loadTimeoutMs, ac, null, 8);
        Launchers.launch(b, null, loadTask, 3);
    }

    @Override
    public final StateStream isLoaded() {
        return e;
    }
}
