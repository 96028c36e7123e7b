/*
 * Checks a notification against the current state and sends it either to immediate or to delayed
 * display. Every failed check logs a warning and returns without showing anything. The checks are:
 * a null info; a config that exists but is disabled; a zero small icon with no default icon; an
 * empty code; and then either the title and text rules for standard notifications or the package
 * and view rules for custom ones. A timestamped notification goes to displayLater, and any other
 * goes to displayNow.
 */
package com.eldatec.libs.notifications;

import android.text.TextUtils;

import com.eldatec.libs.core.Logger;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ShowNotificationAction extends Lambda implements Function1 {

    final NotificationInfo notification;
    final NotificationManager manager;

    public ShowNotificationAction(NotificationInfo notification, NotificationManager manager) {
        super(1);
        this.notification = notification;
        this.manager = manager;
    }

    public final void invoke(@NotNull NotificationState state) {
        if (notification == null) {
            Logger.warn(manager, "Can't show: null NotificationInfo given");
            return;
        }
        NotificationConfig config = state.getConfig();
        // A missing config does not block showing; only a config that exists and is disabled does.
        if (config != null && !config.isEnabled()) {
            Logger.warn(manager, "Can't show: notifications are disabled");
            return;
        }
        // A small icon of 0 is accepted only when the config has a default icon. The default is
        // not copied into the info here.
        if (notification.getSmallIcon() == 0) {
            config = state.getConfig();
            if ((config != null ? config.getDefaultIcon() : null) == null) {
                Logger.warn(manager, "Can't show: NotificationInfo must have a small icon, or the config should specify a default one");
                return;
            }
        }

        // A code is required because schedule and clearSchedules derive the alarm request code
        // from it.
        if (TextUtils.isEmpty(notification.getCode())) {
            Logger.warn(manager, "Can't show: NotificationInfo must have a code");
            return;
        }

        if (notification.getCustomNotification() == null) {
            // An empty title passes only when the stored config has a non-empty default title,
            // which setConfig fills in from the app label.
            if (TextUtils.isEmpty(notification.getTitle())) {
                config = state.getConfig();
                if (TextUtils.isEmpty(config != null ? config.getDefaultTitle() : null)) {
                    Logger.warn(manager, "Can't show: NotificationInfo must have a title, or the remote config should specify a default title");
                    return;
                }
            }

            CharSequence text = notification.getText();
            // Text is required unless randomTexts has at least one entry. For example, empty text
            // with one random text passes, while empty text with an empty array stops here.
            if (text == null || text.length() == 0) {
                String[] randomTexts = notification.getRandomTexts();
                if (randomTexts == null || randomTexts.length == 0) {
                    Logger.warn(manager, "Can't show: NotificationInfo must have: text or randomTexts");
                    return;
                }
            }
        } else {
            CustomNotification customNotification = notification.getCustomNotification();
            CharSequence packageName = customNotification != null ? customNotification.getPackageName() : null;
            if (packageName == null || packageName.length() == 0) {
                Logger.warn(manager, "Can't show: CustomNotification must have a package name");
                return;
            }

            // A remote view id of 0 is rejected as invalid.
            if (customNotification != null && customNotification.getRemoteViewId() == 0) {
                Logger.warn(manager, "Can't show: CustomNotification must have a valid remote view id");
                return;
            }
        }

        // Timestamped notifications are shown through alarms, one per configured delay; all others
        // are broadcast at once.
        if (notification.isTimestamped()) {
            manager.displayLater(notification);
            return;
        }

        manager.displayNow(notification);
    }

    @Override
    public Object invoke(Object state) {
        invoke((NotificationState) state);
        return Unit.INSTANCE;
    }
}
