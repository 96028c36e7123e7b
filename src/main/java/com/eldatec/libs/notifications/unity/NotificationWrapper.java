/*
 * Static facade that Unity calls to drive one shared NotificationManager. Init must run first: it
 * stores the application Context and builds the manager with the analytics and remote-config
 * instances and a default config. Every entry point except Clear dereferences instance and so
 * needs Init to have run. Each DisplayLater variant builds a NotificationInfo keyed by a tag or
 * code and passes it to notify. Custom layouts are parsed from JSON by IconTextNotification or
 * UnityCustomNotification.
 */
package com.eldatec.libs.notifications.unity;

import android.content.Context;

import com.beltatia.platform.unity.R;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.notifications.NotificationConfig;
import com.eldatec.libs.notifications.NotificationInfo;
import com.eldatec.libs.notifications.NotificationManager;
import com.eldatec.libs.remoteconfig.unity.RemoteConfigWrapper;

import java.util.Map;

public class NotificationWrapper {
    private static final String DEFAULT_ICON = "notification_icon";

    /**
     * Holds the built manager and stays null until Init completes.
     */
    public static NotificationManager instance;
    /**
     * The application Context saved by Init; the JSON paths and the local-picture lookup read it.
     */
    private static Context context;

    public static void Init(Context context, String appId, String serviceId, boolean isDebug) {
        // A second Init is ignored with a warning, so later arguments such as a different appId
        // have no effect.
        if(instance != null) {
            Logger.warn(NotificationWrapper.class, "Already initialized");
            return;
        }

        // Logging is only ever switched on here; a false isDebug leaves the Logger's state
        // unchanged.
        if(isDebug) {
            Logger.setEnabled(isDebug);
        }

        // Storing the application context keeps this static field from holding on to an Activity.
        NotificationWrapper.context = context.getApplicationContext();
        // AnalyticsWrapper.instance and RemoteConfigWrapper.instance are read at this moment. The
        // default config enables notifications but not remote ones, and maps serviceId to the GCM
        // project number and appId to the GCM app name.
        instance = NotificationManager.init(context)
                .withAnalyticsManager(AnalyticsWrapper.instance)
                .withRemoteConfig(RemoteConfigWrapper.instance)
                .withDefaultConfig(new NotificationConfig()
                        .setEnabled(true)
                        .setRemoteEnabled(false)
                        .setDefaultIcon(findNotificationIcon(context))
                        .setGcmProjectNumber(serviceId)
                        .setGcmAppName(appId))
                .withDebug(isDebug)
                .build();
    }

    public static void RequestPermission() {
        instance.requestPermission();
    }

    public static boolean HasPermission() {
        return instance.hasPermission();
    }

    public static void EnablePush(String token) {
        instance.enablePush(token);
    }

    public static void EnablePush(String userId, String[] optOuts) {
        instance.enablePush(userId, optOuts);
    }

    public static void SendPush(String service, String token, Map<String, String> data) {
        instance.sendPush(service, token, data);
    }

    /**
     * Unlike the other calls, Clear does nothing if Init has not run.
     */
    public static void Clear() {
        if(instance != null) {
            instance.clear();
        }
    }

    /**
     * This overload sets no title, only the code, text and delay.
     */
    public static void DisplayLater(String firebaseKey, String text, int delay) {
        instance.notify(new NotificationInfo()
                .withCode(firebaseKey)
                .withText(text)
                .withDelayInSeconds(delay));
    }

    public static void DisplayLater(String tag, String title, String text, int delay) {
        instance.notify(new NotificationInfo()
                .withCode(tag)
                .withTitle(title)
                .withText(text)
                .withDelayInSeconds(delay));
    }

    /**
     * A null or empty JSON string, or one that Gson parses to null, is logged and dropped without
     * scheduling anything.
     */
    public static void DisplayLaterWithCustomNotification(String json) {
        UnityCustomNotification msg = UnityCustomNotification.fromJson(json, context);
        if(msg == null) {
            Logger.warn(NotificationWrapper.class, "Custom notification could not be read");
            return;
        }
        NotificationInfo notificationInfo = new NotificationInfo()
                .withCustomNotification(msg.getCustomNotification())
                .withCode(msg.getTag())
                .withDelayInSeconds(msg.getDelayInSeconds());
        instance.notify(notificationInfo);
    }

    /**
     * This follows the same drop-on-failure path as the custom notification above, but builds the
     * icon-and-text layout instead.
     */
    public static void DisplayLaterWithIconTextNotification(String json) {
        IconTextNotification iconTextNotification = IconTextNotification.fromJson(json, context);
        if(iconTextNotification == null) {
            Logger.warn(NotificationWrapper.class, "Icon text notification could not be read");
            return;
        }
        NotificationInfo notificationInfo = new NotificationInfo()
                .withCustomNotification(iconTextNotification.getCustomNotification())
                .withCode(iconTextNotification.getTag())
                .withDelayInSeconds(iconTextNotification.getDelayInSeconds());
        instance.notify(notificationInfo);
    }

    public static void DisplayLaterWithUrlPicture(String tag, String title, String text, int delay, String url, String bigPictureTitle, String bigPictureText) {
        instance.notify(new NotificationInfo()
                .withCode(tag)
                .withTitle(title)
                .withText(text)
                .withDelayInSeconds(delay)
                .withBigPictureTitle(bigPictureTitle)
                .withBigPictureText(bigPictureText)
                .withBigPictureUrl(url));
    }

    public static void DisplayLaterWithLocalPicture(String tag, String title, String text, int delay, String pictureName, String bigPictureTitle, String bigPictureText) {
        // When the drawable is missing the id is 0, and that 0 is still passed to withBigPicture;
        // only a log line records the miss.
        int pictureId = getLocalPictureId(pictureName);
        instance.notify(new NotificationInfo()
                .withCode(tag)
                .withTitle(title)
                .withText(text)
                .withDelayInSeconds(delay)
                .withBigPictureTitle(bigPictureTitle)
                .withBigPictureText(bigPictureText)
                .withBigPicture(Integer.valueOf(pictureId)));
    }

    /**
     * Looks up a drawable named notification_icon in the app package and falls back to the
     * library's own info icon when getIdentifier returns 0.
     */
    private static int findNotificationIcon(Context context) {
        int icon = context.getResources().getIdentifier(DEFAULT_ICON, "drawable", context.getPackageName());
        if (icon == 0) {
            return R.drawable.ic_info_outline_white_18dp;
        }
        return icon;
    }

    /**
     * Resolves the drawable by its exact name, without the notification_ prefix that
     * CustomNotificationUtils adds, so "promo" looks up drawable promo.
     */
    private static int getLocalPictureId(String pictureName) {
        int id = context.getResources().getIdentifier(pictureName, "drawable", context.getPackageName());
        if(id == 0) {
            Logger.log(NotificationWrapper.class, "Picture [%s] not found", pictureName);
        }
        return id;
    }
}
