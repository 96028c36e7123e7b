package com.beltatia.platform.core.applicationevents;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Per-listener step for FOREGROUND Callbacks. Each receives the resumed activity captured at
 * construction.
 */
final class ApplicationEvents$onActivityResumed$1 extends Lambda implements Function1 {
    final Activity $activity;

    public ApplicationEvents$onActivityResumed$1(Activity activity) {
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
