/*
 * State callback that flushes analytics events queued in the notification state through the
 * manager's event sender. The manager's listener triggers it on each NotificationEventAddedEvent.
 * It does nothing while the sender is still null, that is, before InitStateAction has created it.
 */
package com.eldatec.libs.notifications;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ProcessPendingEventsAction extends Lambda implements Function1 {

    final NotificationManager manager;

    public ProcessPendingEventsAction(NotificationManager manager) {
        super(1);
        this.manager = manager;
    }

    public final void invoke(@NotNull NotificationState state) {
        NotificationEventSender sender = manager.notificationEventSender;
        if (sender != null) {
            sender.processPendingEvents(state);
        }
    }

    @Override
    public Object invoke(Object state) {
        invoke((NotificationState) state);
        return Unit.INSTANCE;
    }
}
