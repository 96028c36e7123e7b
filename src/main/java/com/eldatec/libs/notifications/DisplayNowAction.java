/*
 * State callback that shows a notification at once. It prepares the info against the current
 * state, wraps it in the display intent and broadcasts it right away, with no alarm and no entry
 * in the stored schedules.
 */
package com.eldatec.libs.notifications;

import android.content.Intent;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class DisplayNowAction extends Lambda implements Function1 {

    final NotificationInfo info;
    final NotificationManager manager;

    public DisplayNowAction(NotificationInfo info, NotificationManager manager) {
        super(1);
        this.info = info;
        this.manager = manager;
    }

    public final void invoke(@NotNull NotificationState state) {
        info.prepareForDisplay$notifications_release(manager.getContext(), state);
        // The intent goes to NotificationBroadcastReceiver, which is also the target of the alarms
        // set by schedule.
        Intent intent = manager.createDisplayIntent(info);
        manager.getContext().sendBroadcast(intent);
    }

    @Override
    public Object invoke(Object state) {
        invoke((NotificationState) state);
        return Unit.INSTANCE;
    }
}
