package com.beltatia.platform.core.applicationevents;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Per-observer step that calls OnLowMemory with the captured level, which is 40 when it comes from
 * onLowMemory.
 */
final class ApplicationEvents$handleMemoryEvent$2 extends Lambda implements Function1 {
    final int $level;

    public ApplicationEvents$handleMemoryEvent$2(int level) {
        super(1);
        this.$level = level;
    }

    @Override
    public Object invoke(Object o) {
        invoke((IApplicationEventsObserver) o);
        return Unit.INSTANCE;
    }

    public final void invoke(IApplicationEventsObserver it) {
        it.OnLowMemory(this.$level);
    }
}
