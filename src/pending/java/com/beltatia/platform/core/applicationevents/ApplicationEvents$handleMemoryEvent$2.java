package com.beltatia.platform.core.applicationevents;

import tennis.core.Callback;
import tennis.core.ho4;
import tennis.core.z82;

/**
 * Per-observer step that calls OnLowMemory with the captured level, which is 40 when it comes from
 * onLowMemory.
 */
final class ApplicationEvents$handleMemoryEvent$2 extends z82 implements Callback {
    final int $level;

    public ApplicationEvents$handleMemoryEvent$2(int level) {
        super(1);
        this.$level = level;
    }

    @Override
    public Object invoke(Object o) {
        invoke((IApplicationEventsObserver) o);
        return ho4.a;
    }

    public final void invoke(IApplicationEventsObserver it) {
        it.OnLowMemory(this.$level);
    }
}
