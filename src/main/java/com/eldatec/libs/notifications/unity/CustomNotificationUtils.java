/*
 * Helper that finds a drawable by name in the app's own package and, when it exists, attaches it
 * to a custom notification as an image-view property for the given view id.
 */
package com.eldatec.libs.notifications.unity;

import android.content.Context;
import android.content.res.Resources;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.notifications.CustomNotification;
import com.eldatec.libs.notifications.NotificationProperty;


class CustomNotificationUtils {
    private static String notificationImagesNamePrefix = "notification_";

    public CustomNotificationUtils() {}

    public static void addImageViewResource(Context context, String resourceName, CustomNotification notification, int viewId) {
        // Names are given the prefix when it is missing, so both "star" and "notification_star"
        // look up the drawable notification_star; a null name throws here.
        if (!resourceName.startsWith(notificationImagesNamePrefix)) {
            resourceName = notificationImagesNamePrefix + resourceName;
        }

        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        int backgroundResourceId = resources.getIdentifier(resourceName, "drawable", packageName);
        // getIdentifier returns 0 when no such drawable exists; in that case nothing is added and
        // only a warning is logged.
        if (backgroundResourceId != 0) {
            notification.addProperty(NotificationProperty.imageViewResource(viewId, backgroundResourceId));
        } else {
            Logger.warn(CustomNotificationUtils.class, "Notification image " + resourceName + " not found on " + packageName);
        }
    }
}
