/*
 * Describes a notification on the custom_notification_base layout, read from JSON. fromJson parses
 * the JSON with a shared Gson and attaches the Context. getCustomNotification turns the title, the
 * description, their colours and three image names into CustomNotification properties. The Context
 * is set only in fromJson, so getCustomNotification needs an instance made there.
 */
package com.eldatec.libs.notifications.unity;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.eldatec.libs.notifications.CustomNotification;
import com.eldatec.libs.notifications.NotificationProperty;

import java.io.Serializable;

import com.beltatia.platform.unity.R;
import com.eldatec.libs.core.Logger;
import com.google.gson.Gson;

public class UnityCustomNotification implements Serializable {
    /**
     * A single Gson is reused for every parse, which is fine because Gson instances are
     * thread-safe.
     */
    private static final Gson GSON = new Gson();

    private transient Context context;

    private String tag;
    private int delayInSeconds;

    private String backgroundImage;
    private String backgroundIcon;
    private String notificationIcon;
    private String title;
    private String description;
    private String titleColor;
    private String descriptionColor;

    public static UnityCustomNotification fromJson(String json, Context context) {
        if(TextUtils.isEmpty(json)) {
            Logger.warn(UnityCustomNotification.class, "Content is null or empty");
            return null;
        }

        // Gson may return null even for a non-empty string, such as whitespace only or the literal
        // null; that case is handled just below.
        UnityCustomNotification object = GSON.fromJson(json, UnityCustomNotification.class);
        if(object == null) {
            Logger.warn(UnityCustomNotification.class, "Content is null or empty");
            return null;
        }
        object.context = context;
        return object;
    }

    public CustomNotification getCustomNotification() {
        // Color.parseColor throws for a null or unrecognised colour, so titleColor and
        // descriptionColor must be present, for example "#FF0000". Unlike IconTextNotification,
        // this layout sets no text sizes.
        CustomNotification customNotification = new CustomNotification(context.getPackageName(), R.layout.custom_notification_base)
                .addProperty(NotificationProperty.text(R.id.notification_title, title))
                .addProperty(NotificationProperty.textColor(R.id.notification_title, Color.parseColor(titleColor)))
                .addProperty(NotificationProperty.text(R.id.notification_description, description))
                .addProperty(NotificationProperty.textColor(R.id.notification_description, Color.parseColor(descriptionColor)));
        // Each image name gets the notification_ prefix if it lacks one; a missing drawable is
        // skipped with a warning, but a null name throws.
        CustomNotificationUtils.addImageViewResource(context, backgroundImage, customNotification, R.id.notification_background);
        CustomNotificationUtils.addImageViewResource(context, backgroundIcon, customNotification, R.id.background_icon);
        CustomNotificationUtils.addImageViewResource(context, notificationIcon, customNotification, R.id.notification_icon);

        return customNotification;
    }

    /**
     * This is 0 when the JSON omits delayInSeconds.
     */
    public int getDelayInSeconds() {
        return delayInSeconds;
    }

    public String getTag() {
        return tag;
    }
}
