/*
 * State callback that the full NotificationManager constructor uses to seed the stored state and
 * set up event delivery. It writes the user id, opt-outs and debug flag, and sets each customizer
 * class only when one is given. It then creates the manager's event sender, flushes the events
 * queued in the state, publishes the toggle status, and finally creates the FCM controller. The
 * sender must exist before that last step, because the controller receives the manager's state
 * retriever and that sender as arguments.
 */
package com.eldatec.libs.notifications;

import android.content.Context;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.notifications.network.NotificationApi;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class InitStateAction extends Lambda implements Function1 {

    final String userId;
    final List<String> optOuts;
    final boolean debug;
    final Class<? extends PushNotificationCustomizer> pushCustomizerClass;
    final Class<? extends AppVersionIdentifier> appVersionIdentifierClass;
    final NotificationManager manager;
    final AnalyticsManager analyticsManager;
    final Context context;
    final NotificationApi notificationApi;

    public InitStateAction(String userId, List<String> optOuts, boolean debug, Class<? extends PushNotificationCustomizer> pushCustomizerClass, Class<? extends AppVersionIdentifier> appVersionIdentifierClass, NotificationManager manager, AnalyticsManager analyticsManager, Context context, NotificationApi notificationApi) {
        super(1);
        this.userId = userId;
        this.optOuts = optOuts;
        this.debug = debug;
        this.pushCustomizerClass = pushCustomizerClass;
        this.appVersionIdentifierClass = appVersionIdentifierClass;
        this.manager = manager;
        this.analyticsManager = analyticsManager;
        this.context = context;
        this.notificationApi = notificationApi;
    }

    public final void invoke(@NotNull NotificationState state) {
        state.setUserId(userId);
        state.setOptOuts(optOuts);
        state.setDebug(debug);
        // A null class leaves the value already in the state untouched instead of clearing it.
        if (pushCustomizerClass != null) {
            state.setCustomRemoteNotificationBuilder(pushCustomizerClass);
        }
        if (appVersionIdentifierClass != null) {
            state.setAppVersionIdentifier(appVersionIdentifierClass);
        }

        // The sender is stored on the manager's field, so later ProcessPendingEventsAction runs,
        // started by analytics events, use this same sender.
        manager.notificationEventSender = new NotificationEventSender(analyticsManager, context);
        NotificationEventSender sender = manager.notificationEventSender;
        if (sender != null) {
            sender.processPendingEvents(state);
        }

        sender = manager.notificationEventSender;
        if (sender != null) {
            sender.publishToggleStatus(state);
        }

        // This runs last, so the controller is created with the freshly built sender.
        FcmController.Companion.createInstance(context, manager.stateRetriever, notificationApi, manager.notificationEventSender);
    }

    @Override
    public Object invoke(Object state) {
        invoke((NotificationState) state);
        return Unit.INSTANCE;
    }
}
