/*
 * Instances come only from the static factories. Each factory pairs a PropertyType with the value
 * type it takes: text takes a String, text color and image resource take an int, and text size
 * takes a float. The value is held as Object, so readers branch on getType before casting getData.
 */
package com.eldatec.libs.notifications;

/**
 * One value bound to a view of a custom notification's layout. The notification travels as JSON, so numbers come
 * back as Double.
 */
public final class NotificationProperty {
    private final PropertyType type;
    private final int viewId;
    private final Object data;

    /**
     * The constructor is private so a type cannot be paired with a value of the wrong kind from
     * outside.
     */
    private NotificationProperty(PropertyType type, int viewId, Object data) {
        this.type = type;
        this.viewId = viewId;
        this.data = data;
    }

    public static NotificationProperty text(int viewId, String text) {
        return new NotificationProperty(PropertyType.SET_TEXT, viewId, text);
    }

    public static NotificationProperty textColor(int viewId, int color) {
        return new NotificationProperty(PropertyType.SET_TEXT_COLOR, viewId, color);
    }

    public static NotificationProperty textSize(int viewId, float size) {
        // The float is boxed as Float here. After the JSON trip, a reader must take the value as a
        // Double.
        return new NotificationProperty(PropertyType.SET_TEXT_SIZE, viewId, size);
    }

    public static NotificationProperty imageViewResource(int viewId, int resourceId) {
        return new NotificationProperty(PropertyType.IMAGE_VIEW_RESOURCE, viewId, resourceId);
    }

    public PropertyType getType() {
        return type;
    }

    public int getViewId() {
        return viewId;
    }

    public Object getData() {
        return data;
    }
}
