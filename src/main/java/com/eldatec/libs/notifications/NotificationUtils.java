package com.eldatec.libs.notifications;

import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Helpers shared by the manager, the display service and the event sender.
 */
final class NotificationUtils {
    private NotificationUtils() {
    }

    /**
     * A new PendingIntent for the same code replaces the extras of the earlier one; immutable, as the system requires.
     */
    static int getPendingIntentFlag() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
