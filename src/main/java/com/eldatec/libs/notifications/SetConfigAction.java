/*
 * State callback that stores a config in the notification state and saves it at once.
 * ShowNotificationAction, sendPush and enablePush later read the config from the state. setConfig
 * runs it before it clears and possibly queues retention notifications.
 */
package com.eldatec.libs.notifications;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class SetConfigAction extends Lambda implements Function1 {

    final NotificationConfig config;
    final NotificationManager manager;

    public SetConfigAction(NotificationConfig config, NotificationManager manager) {
        super(1);
        this.config = config;
        this.manager = manager;
    }

    public final void invoke(@NotNull NotificationState state) {
        state.setConfig(config);
        NotificationStatePersistence.INSTANCE.save(manager.getContext(), state);
    }

    @Override
    public Object invoke(Object state) {
        invoke((NotificationState) state);
        return Unit.INSTANCE;
    }
}
