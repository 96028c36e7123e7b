/*
 * Ties a VAST model to its companion and tracking parts. The constructor creates one scope and
 * hands it to both the j held in d and the s held in field j. It also builds an event processor
 * from three optional tracker strings and a z0 from four model fields. destroy tears down the
 * scope and the s, while l() and reset() delegate to d.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec;

import android.content.Context;

import com.moloco.sdk.internal.services.bidtoken.s;
import com.moloco.sdk.internal.services.events.c;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.a1;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.t0;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.u0;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.inlineInstall.k;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.i0;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.companion.h;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.companion.j;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.w0;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.y0;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.z0;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.l;

import java.util.List;

import tennis.core.Dispatcher;
import tennis.core.DispatcherDefaults;
import tennis.core.DispatcherLoader;
import tennis.core.EmptyLists;
import tennis.core.Lists;
import tennis.core.MutableSharedStream;
import tennis.core.ScopeImpl;
import tennis.core.Scopes;
import tennis.core.SharedStreams;
import tennis.core.StateStream;

public final class b implements l, h {
    public final t0 a;
    public final k b;
    public final ScopeImpl c;
    public final j d;
    public final com.moloco.sdk.acm.eventprocessing.h e;
    public final MutableSharedStream f;
    public final MutableSharedStream g;
    public final String h;
    public final z0 i;
    public final s j;

    public b(t0 model, com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.h companionData, int adLoadTimestamp, Context context,
            c eventRecorder, a1 adServices, k inlineInstaller) {
        this.a = model;
        b = inlineInstaller;
        // Ensures the dispatcher holder is initialized
        Dispatcher dispatcher = DispatcherDefaults.dispatcher;
        // One scope per instance, and both d and j receive this scope.
        this.c = Scopes.create(DispatcherLoader.dispatcher);
        this.d = new j(adLoadTimestamp, this.c);
        // Each optional tracker becomes a single-element list, or an empty list when absent
        String firstTracker = model.c;
        List empty = EmptyLists.instance;
        List firstTrackers = firstTracker != null ? Lists.singleton(firstTracker) : empty;
        String secondTracker = model.d;
        List secondTrackers = secondTracker != null ? Lists.singleton(secondTracker) : empty;
        String thirdTracker = model.e;
        List thirdTrackers = thirdTracker != null ? Lists.singleton(thirdTracker) : empty;
        // The three lists are passed in the order of model fields c, d and e.
        this.e = new com.moloco.sdk.acm.eventprocessing.h(eventRecorder, firstTrackers, secondTrackers, thirdTrackers);
        this.f = SharedStreams.create(0, 0, 7);
        // g is the same stream as f, not a copy.
        this.g = this.f;
        h = model.a;
        Integer modelF = model.f;
        w0 modelG = model.g;
        u0 modelH = model.h;
        y0 modelI = model.i;
        // z0 receives model fields f, g, h and i unchanged, in that order.
        this.i = new z0(modelF, modelG, modelH, modelI);
        // Without companion data every companion argument is null, including the two ints, which
        // are boxed only when data is present.
        i0 companionModel = companionData != null ? companionData.a : null;
        Integer firstValue = companionData != null ? Integer.valueOf(companionData.b) : null;
        Integer secondValue = companionData != null ? Integer.valueOf(companionData.c) : null;
        String text = companionData != null ? companionData.d : null;
        // Field j holds an s instance, while class j is the type of field d, so the two names
        // refer to different things.
        j = new s(companionModel, firstValue, secondValue, text, this.c, context, eventRecorder, adServices, null, null);
    }

    @Override
    public final void destroy() {
        // The scope is cancelled before j is destroyed.
        Scopes.cancel(c, null);
        j.destroy();
    }

    @Override
    public final StateStream l() {
        // Both l() and reset() act on the same j instance held in d.
        return d.c;
    }

    @Override
    public final void reset() {
        d.reset();
    }
}
