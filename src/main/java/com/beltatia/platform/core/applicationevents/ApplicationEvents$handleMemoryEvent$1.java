package com.beltatia.platform.core.applicationevents;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Per-listener step for low-memory Callbacks, giving each one the level captured when the event
 * arrived.
 */
final class ApplicationEvents$handleMemoryEvent$1 extends Lambda implements Function1 {
    final int $level;

    public ApplicationEvents$handleMemoryEvent$1(int level) {
        super(1);
        this.$level = level;
    }

    public final void invoke(Function1 it) {
        it.invoke(this.$level);
    }

    @Override
    public Object invoke(Object o) {
        invoke((Function1) o);
        return Unit.INSTANCE;
    }
}
