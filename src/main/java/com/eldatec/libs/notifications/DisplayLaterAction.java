/*
 * State callback that schedules a timestamped notification once for each configured delay, then
 * saves the state.
 */
package com.eldatec.libs.notifications;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class DisplayLaterAction extends Lambda implements Function1 {

    final NotificationInfo info;
    final NotificationManager manager;

    public DisplayLaterAction(NotificationInfo info, NotificationManager manager) {
        super(1);
        this.info = info;
        this.manager = manager;
    }

    public final void invoke(@NotNull NotificationState state) {
        // The same info object is reused for every delay, so after the loop its schedule holds the
        // last delay's time. For example, delays of 1000 and 5000 ms set alarms at now+1000 and
        // now+5000 and leave schedule at now+5000.
        for (long delay : info.getDelayInMillis()) {
            info.prepareForDisplay$notifications_release(manager.getContext(), state);
            info.setSchedule(System.currentTimeMillis() + delay);
            manager.schedule(info);
            state.addSchedule(info);
        }

        // The save runs once, after the loop, so an empty delay list still writes the state back
        // unchanged.
        NotificationStatePersistence.INSTANCE.save(manager.getContext(), state);
    }

    @Override
    public Object invoke(Object state) {
        invoke((NotificationState) state);
        return Unit.INSTANCE;
    }
}
