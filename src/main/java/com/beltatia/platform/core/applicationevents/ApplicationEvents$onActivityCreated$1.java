package com.beltatia.platform.core.applicationevents;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Per-listener step for LAUNCHED Callbacks. Each receives the created activity captured at
 * construction.
 */
final class ApplicationEvents$onActivityCreated$1 extends Lambda implements Function1 {
    final Activity $activity;

    public ApplicationEvents$onActivityCreated$1(Activity activity) {
        super(1);
        this.$activity = activity;
    }

    @Override
    public Object invoke(Object o) {
        invoke((Function1) o);
        return Unit.INSTANCE;
    }

    public final void invoke(Function1 it) {
        it.invoke(this.$activity);
    }
}
