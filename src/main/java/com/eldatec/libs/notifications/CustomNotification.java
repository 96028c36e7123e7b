/*
 * Built from a package name and a layout id. Properties are appended in call order through
 * addProperty, which returns this instance so calls can be chained.
 */
package com.eldatec.libs.notifications;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A notification drawn from the app's own layout, with the values bound to its views.
 */
public final class CustomNotification {
    private final String packageName;
    private final int remoteViewId;
    private int bigRemoteViewId;
    private final List<NotificationProperty> properties = new ArrayList<>();

    public CustomNotification(String packageName, int remoteViewId) {
        this.packageName = packageName;
        this.remoteViewId = remoteViewId;
    }

    public CustomNotification addProperty(NotificationProperty property) {
        properties.add(property);
        return this;
    }

    public List<NotificationProperty> getProperties() {
        // This is the live list, not a copy, so changes made through it change the notification's
        // properties.
        return properties;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getRemoteViewId() {
        return remoteViewId;
    }

    /** Zero: no expanded layout. */
    public int getBigRemoteViewId() {
        return bigRemoteViewId;
    }

    public boolean hasRequiredElements() {
        // Only the package name and a nonzero layout id are required. A notification with no
        // properties still passes.
        return !TextUtils.isEmpty(packageName) && remoteViewId != 0;
    }
}
