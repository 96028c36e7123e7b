/*
 * State callback that replaces the stored opt-out list with the given array; enablePush(userId,
 * optOuts) uses it. A null array is stored as a one-element list holding an empty string, not as
 * an empty list. The state is not saved here.
 */
package com.eldatec.libs.notifications;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class OptOutsAction extends Lambda implements Function1 {

    final String[] optOuts;

    public OptOutsAction(String[] optOuts) {
        super(1);
        this.optOuts = optOuts;
    }

    public final void invoke(@NotNull NotificationState state) {
        state.setOptOuts(optOuts != null ? ArraysKt.toList(optOuts) : CollectionsKt.listOf(""));
    }

    @Override
    public Object invoke(Object state) {
        invoke((NotificationState) state);
        return Unit.INSTANCE;
    }
}
