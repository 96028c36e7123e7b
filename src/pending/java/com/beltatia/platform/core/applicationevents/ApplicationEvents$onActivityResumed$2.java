package com.beltatia.platform.core.applicationevents;

import tennis.core.Callback;
import tennis.core.ho4;
import tennis.core.z82;

/**
 * Captures nothing, so one shared instance is reused. It calls OnActivityResumed without
 * arguments, so observers never learn which activity.
 */
final class ApplicationEvents$onActivityResumed$2 extends z82 implements Callback {
    public static final ApplicationEvents$onActivityResumed$2 INSTANCE = new ApplicationEvents$onActivityResumed$2();

    public ApplicationEvents$onActivityResumed$2() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        invoke((IApplicationEventsObserver) o);
        return ho4.a;
    }

    public final void invoke(IApplicationEventsObserver it) {
        it.OnActivityResumed();
    }
}
