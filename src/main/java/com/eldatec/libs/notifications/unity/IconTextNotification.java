/*
 * Holds an icon-and-text notification parsed from JSON and turns it into a CustomNotification on
 * the icon_text_notification layout. fromJson creates the object and attaches the Context.
 * getCustomNotification then uses that Context for the package name and for drawable lookup, so it
 * needs an instance that came from fromJson.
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

public class IconTextNotification implements Serializable {
    /**
     * Being transient, the Context is skipped by both Gson and Java serialization; fromJson is the
     * only place that sets it.
     */
    private transient Context context;

    private String tag;
    /**
     * This stays 0 when the JSON has no delayInSeconds key.
     */
    private int delayInSeconds;

    private String backgroundBack;
    private String backgroundFront;

    private String titleText;
    private float titleTextSize;
    private String titleTextColor;

    private String descriptionText;
    private float descriptionTextSize;
    private String descriptionTextColor;

    private String iconLeft;

    private String iconRight;
    private String iconRightText;
    private float iconRightTextSize;
    private String iconRightTextColor;

    public static IconTextNotification fromJson(String json, Context context) {
        // TextUtils.isEmpty catches both a null and an empty string.
        if(TextUtils.isEmpty(json)) {
            Logger.warn(IconTextNotification.class, "Content is null or empty");
            return null;
        }

        Gson gson = new Gson();
        IconTextNotification object = gson.fromJson(json, IconTextNotification.class);
        // Gson can still return null, for example for input that is only whitespace or for the
        // JSON literal null.
        if(object == null) {
            Logger.warn(IconTextNotification.class, "Content is null or empty");
            return null;
        }
        object.context = context;
        return object;
    }

    public CustomNotification getCustomNotification() {
        // Color.parseColor throws for a null or unrecognised colour, so titleTextColor,
        // descriptionTextColor and iconRightTextColor must all hold a valid value such as
        // "#FFFFFF".
        CustomNotification customNotification = new CustomNotification(context.getPackageName(), R.layout.icon_text_notification)
                .addProperty(NotificationProperty.text(R.id.title_text, titleText))
                .addProperty(NotificationProperty.textColor(R.id.title_text, Color.parseColor(titleTextColor)))
                .addProperty(NotificationProperty.textSize(R.id.title_text, titleTextSize))
                .addProperty(NotificationProperty.text(R.id.description_text, descriptionText))
                .addProperty(NotificationProperty.textColor(R.id.description_text, Color.parseColor(descriptionTextColor)))
                .addProperty(NotificationProperty.textSize(R.id.description_text, descriptionTextSize))
                .addProperty(NotificationProperty.text(R.id.icon_right_text, iconRightText))
                .addProperty(NotificationProperty.textColor(R.id.icon_right_text, Color.parseColor(iconRightTextColor)))
                .addProperty(NotificationProperty.textSize(R.id.icon_right_text, iconRightTextSize));
        // Each image name goes through addImageViewResource, which adds the notification_ prefix,
        // so a JSON value "bg" resolves to drawable notification_bg; a missing drawable is skipped
        // with a warning.
        CustomNotificationUtils.addImageViewResource(context, backgroundBack, customNotification, R.id.background_back);
        CustomNotificationUtils.addImageViewResource(context, iconLeft, customNotification, R.id.icon_left);
        CustomNotificationUtils.addImageViewResource(context, iconRight, customNotification, R.id.icon_right);

        return customNotification;
    }

    public int getDelayInSeconds() {
        return delayInSeconds;
    }

    public String getTag() {
        return tag;
    }
}
