/*
 * Tells whether a notification came from a push message or from the app itself.
 */
package com.eldatec.libs.notifications.events;

public enum NotificationSource {
    PUSH_NOTIFICATION, LOCAL_NOTIFICATION
}
