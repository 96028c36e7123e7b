package com.beltatia.platform.core.applicationevents;

import android.app.Activity;

import tennis.core.Callback;
import tennis.core.ho4;
import tennis.core.z82;

/**
 * Per-listener step for FOREGROUND Callbacks. Each receives the resumed activity captured at
 * construction.
 */
final class ApplicationEvents$onActivityResumed$1 extends z82 implements Callback {
    final Activity $activity;

    public ApplicationEvents$onActivityResumed$1(Activity activity) {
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
