package com.beltatia.platform.core.applicationevents;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Captures nothing, so one shared instance is reused. It calls OnActivityStopped without
 * arguments, so observers never learn which activity.
 */
final class ApplicationEvents$onActivityStopped$2 extends Lambda implements Function1 {
    public static final ApplicationEvents$onActivityStopped$2 INSTANCE = new ApplicationEvents$onActivityStopped$2();

    public ApplicationEvents$onActivityStopped$2() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        invoke((IApplicationEventsObserver) o);
        return Unit.INSTANCE;
    }

    public final void invoke(IApplicationEventsObserver it) {
        it.OnActivityStopped();
    }
}
