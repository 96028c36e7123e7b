package com.beltatia.platform.core.applicationevents;

import tennis.core.Callback;
import tennis.core.ho4;
import tennis.core.z82;

/**
 * Per-listener step for low-memory Callbacks, giving each one the level captured when the event
 * arrived.
 */
final class ApplicationEvents$handleMemoryEvent$1 extends z82 implements Callback {
    final int $level;

    public ApplicationEvents$handleMemoryEvent$1(int level) {
        super(1);
        this.$level = level;
    }

    public final void invoke(Callback it) {
        it.invoke(this.$level);
    }

    @Override
    public Object invoke(Object o) {
        invoke((Callback) o);
        return ho4.a;
    }
}
