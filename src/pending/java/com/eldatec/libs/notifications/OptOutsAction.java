package com.eldatec.libs.notifications;

import org.jetbrains.annotations.NotNull;

import tennis.core.ArrayConverter;
import tennis.core.Lambda;
import tennis.core.Lists;
import tennis.core.StateAction;
import tennis.core.Unit;

final class OptOutsAction extends Lambda implements StateAction {

    final String[] optOuts;

    public OptOutsAction(String[] optOuts) {
        super(1);
        this.optOuts = optOuts;
    }

    public final void invoke(@NotNull NotificationState state) {
        // A null array is stored as a one-element list holding an empty string, not as null or an
        // empty list.
        state.setOptOuts(optOuts != null ? ArrayConverter.toList(optOuts) : Lists.single(""));
    }

    @Override
    public Object invoke(Object state) {
        invoke((NotificationState) state);
        return Unit.INSTANCE;
    }
}
