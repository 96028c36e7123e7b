package com.eldatec.libs.notifications;

import android.content.Context;
import android.os.Bundle;

/**
 * The app's hook for push notifications: created by class name, it may change the info built from a message's data
 * (each entry a string in the bundle) before it is displayed. Needs a public no-arg constructor.
 */
public interface PushNotificationCustomizer {
    void customize(Context context, NotificationInfo info, Bundle data);
}
