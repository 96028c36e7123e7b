/*
 * Holds one of two unrelated shapes of data, depending on which constructor runs, so every field
 * is typed Object and each cast depends on that choice. The first constructor builds a scope, a p0
 * over the event handler, a WebViewController that shares the scope, and an initial state stream.
 * a() then sends setup script strings through the p0 and subscribes to the controller's event and
 * state streams in that scope. The second constructor only stores strings, an IdManager and an
 * int.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.creative.mraid;

import android.content.Context;

import com.facebook.p0;
import com.google.firebase.crashlytics.internal.common.IdManager;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.d0;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.b0;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.mraid.x;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.renderer.e;

import org.json.JSONObject;

import tennis.core.Dispatcher;
import tennis.core.DispatcherDefaults;
import tennis.core.DispatcherLoader;
import tennis.core.FlowLaunch;
import tennis.core.MutableStateStream;
import tennis.core.OnEachFlow;
import tennis.core.ScopeImpl;
import tennis.core.Scopes;
import tennis.core.StateStreams;
import tennis.core.WebViewController;

public final class b {
    public final Object b;
    public final Object c;
    public final Object d;
    public final Object e;
    public final Object f;
    public int a;
    public final Object g;
    public final Object h;
    public final Object i;

    public b(Context context, e eventHandler,
            com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.renderer.events.handlers.b renderer) {
        b = eventHandler;
        this.c = renderer;
        // Ensures the dispatcher holder is initialized
        Dispatcher dispatcher = DispatcherDefaults.dispatcher;
        // Scope d is shared: the WebViewController receives it, and a() launches both collectors
        // in it.
        d = Scopes.create(DispatcherLoader.dispatcher);
        e = new p0(eventHandler, 14);
        f = new c(context, this);
        // Initial value of a, which a() later encodes into the setState script.
        this.a = 2;
        g = new WebViewController(eventHandler, context, (ScopeImpl) d);
        h = StateStreams.create(new x(true, 3));
        i = h;
    }

    public void a() {
        // Sets a back to 2 before it is encoded for setState.
        this.a = 2;
        p0 bridge = (p0) this.e;
        bridge.b("mraidbridge.setSupports(false,false,false,false,true)");
        int state = this.a;
        // JSONObject.quote wraps the string in double quotes and escapes it, so it goes into the
        // script as a string literal.
        bridge.b("mraidbridge.setState(" + JSONObject.quote(com.moloco.sdk.acm.db.c.a(state)) + ")");
        bridge.b("mraidbridge.setPlacementType(" + JSONObject.quote("interstitial") + ")");
        WebViewController controller = (WebViewController) this.g;
        // Sends the controller's current state value once, before the collectors below start.
        bridge.e(((b0) ((MutableStateStream) controller.state).getValue()).a);
        MutableStateStream events = (MutableStateStream) controller.events;
        d0 onEvent = new d0(this, null, 3);
        OnEachFlow eventFlow = new OnEachFlow(events, onEvent, 1);
        ScopeImpl scope = (ScopeImpl) this.d;
        // Each call to a() launches another pair of collectors in scope d.
        FlowLaunch.launchIn(eventFlow, scope);
        MutableStateStream stateFlow = (MutableStateStream) controller.state;
        com.moloco.sdk.acm.services.b onState = new com.moloco.sdk.acm.services.b(this, null, 10);
        FlowLaunch.launchIn(new OnEachFlow(stateFlow, onState, 1), scope);
    }

    public b(String b, String c, String d, String e, IdManager f, String g, String h, String i, int a) {
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
        this.a = a;
    }
}
