package com.beltatia.platform.core.applicationevents;

import android.app.Activity;

import tennis.core.Callback;
import tennis.core.ho4;
import tennis.core.z82;

/**
 * Per-listener step for LAUNCHED Callbacks. Each receives the created activity captured at
 * construction.
 */
final class ApplicationEvents$onActivityCreated$1 extends z82 implements Callback {
    final Activity $activity;

    public ApplicationEvents$onActivityCreated$1(Activity activity) {
        super(1);
        this.$activity = activity;
    }

    @Override
    public Object invoke(Object o) {
        invoke((Callback) o);
        return ho4.a;
    }

    public final void invoke(Callback it) {
        it.invoke(this.$activity);
    }
}
