/*
 * Builds and posts one notification per queued intent, on JobIntentService's background thread.
 * onHandleWork rebuilds a NotificationInfo from the intent and build validates it. On Android O
 * and later, build resolves or creates a channel. It then delegates either to a RemoteViews-based
 * custom builder or to a standard title/text builder with big-picture or big-text style. Both
 * builders attach open and dismiss PendingIntents that carry the info as JSON to
 * NotificationActivity and NotificationBroadcastReceiver. The result is posted under the hash of
 * the info code, optionally inside a screen wake lock, and the launcher badge is then set.
 */
package com.eldatec.libs.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.eldatec.libs.core.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Display notifications in an async way.
 */
public class NotificationDisplayService extends JobIntentService {
    /**
     * JobIntentService requires every enqueue for this service class to use the same job id;
     * enqueueWork always passes this one.
     */
    static final int JOB_ID = 1001;
    /**
     * Default channel for game notifications
     */
    static final String CHANNEL_ID = "GENERAL_GAME_NOTIFICATIONS";

    /**
     * Applies properties in list order to the view with each property's id, and property types
     * without a case are ignored. Numeric data must arrive as Double, otherwise the cast throws
     * and onHandleWork's catch drops the notification. IMAGE_VIEW_URL downloads synchronously
     * here, and a failed download leaves that view unchanged.
     */
    private void bindDataToRemoteView(RemoteViews rv, List<NotificationProperty> properties) {
        for (NotificationProperty p : properties) {
            PropertyType type = p.getType();
            int viewId = p.getViewId();
            switch (type) {
                case SET_TEXT_SIZE:
                    // RemoteViews.setFloat invokes the named setter on the target view, so a
                    // Double 14.0 becomes setTextSize(14f).
                    float textSize = parseDataAsFloat(p.getData());
                    rv.setFloat(viewId, "setTextSize", textSize);
                    break;
                case SET_TEXT:
                    rv.setTextViewText(viewId, (String) p.getData());
                    break;
                case SET_TEXT_COLOR:
                    int color = parseDataAsInt(p.getData());
                    rv.setTextColor(viewId, color);
                    break;
                case IMAGE_VIEW_RESOURCE:
                    int resource = parseDataAsInt(p.getData());
                    rv.setImageViewResource(viewId, resource);
                    break;
                case IMAGE_VIEW_URL:
                    Bitmap b = downloadAndDecodeBitmap((String) p.getData());
                    if (b != null) {
                        rv.setImageViewBitmap(viewId, b);
                    }
                    break;
            }
        }
    }

    @Nullable
    private Notification build(NotificationInfo info) {
        // Null or incomplete info yields null, which onHandleWork logs without posting anything.
        if (info == null || !info.hasRequiredElements()) {
            Logger.warn(this, "Couldn't build notification: missing required elements; info=%s", info);
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel nc = null;
            // Channel lookup is skipped when the info names no channel or the system service is
            // unavailable; both cases fall through to the default channel below.
            if (nm != null && info.getChannelID() != null) {
                nc = nm.getNotificationChannel(info.getChannelID());
                if (nc == null) {
                    Logger.warn(this, "Channel (%s) was not created. Using default", info.getChannelID());
                    // Rewriting the info's channel makes both builders use CHANNEL_ID, and nc
                    // stays null so that channel is created next.
                    info.withChannel(CHANNEL_ID);
                }
            }

            // The fallback channel is labelled with the app's name and uses default importance.
            if (nc == null) {
                //Fallback channel
                nc = new NotificationChannel(CHANNEL_ID, getApplicationInfo().loadLabel(getPackageManager()), android.app.NotificationManager.IMPORTANCE_DEFAULT);
                if (nm != null) {
                    nm.createNotificationChannel(nc);
                }
            }
        }

        NotificationCompat.Builder builder;
        if (info.getCustomNotification() == null) {
            builder = buildFromDefaultNotification(info);
        } else {
            builder = buildFromCustomNotification(info);
        }

        return builder.build();
    }

    private NotificationCompat.Builder buildFromCustomNotification(NotificationInfo info) {
        CustomNotification source = info.getCustomNotification();

        // The small view is inflated from the layout id in the given package, and the properties
        // are bound before the builder is created.
        RemoteViews contentView = new RemoteViews(source.getPackageName(), source.getRemoteViewId());
        bindDataToRemoteView(contentView, source.getProperties());

        // Same fallback as build, for infos that never named a channel.
        String channelID = info.getChannelID() == null ? CHANNEL_ID : info.getChannelID();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelID);

        builder.setSmallIcon(info.getSmallIcon());
        builder.setContentIntent(createOpenIntent(info));
        builder.setDeleteIntent(createDismissIntent(info));
        builder.setCustomContentView(contentView);

        String tickerText = info.getTicker();
        builder.setTicker(tickerText);

        builder.setPriority(info.getPriority());
        builder.setVisibility(info.getVisibility());
        builder.setAutoCancel(info.isAutoCancel());

        builder.setLights(info.getLightColorArgb(), info.getLightOnMs(), info.getLightOffMs());

        builder.setVibrate(info.getVibrationPattern());
        // With sound disabled, a null Uri is set, so the builder carries no sound.
        Uri sound = info.isSoundEnabled() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null;
        builder.setSound(sound);

        builder.setGroup(info.getGroup());

        // A zero big layout id means no expanded view. Otherwise the same property list is bound a
        // second time, so URL images are downloaded twice.
        if (source.getBigRemoteViewId() != 0) {
            RemoteViews bigContentView = new RemoteViews(source.getPackageName(), source.getBigRemoteViewId());
            bindDataToRemoteView(bigContentView, source.getProperties());
            builder.setCustomBigContentView(bigContentView);
        }
        return builder;
    }

    private NotificationCompat.Builder buildFromDefaultNotification(NotificationInfo info) {
        String channelID = info.getChannelID() == null ? CHANNEL_ID : info.getChannelID();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelID);

        //Basic info
        builder.setSmallIcon(info.getSmallIcon());
        builder.setContentTitle(info.getTitle());
        builder.setContentText(info.getText());
        builder.setContentIntent(createOpenIntent(info));
        builder.setDeleteIntent(createDismissIntent(info));

        String tickerText = info.getTicker();
        builder.setTicker(tickerText);
        builder.setPriority(info.getPriority());
        builder.setVisibility(info.getVisibility());
        builder.setAutoCancel(info.isAutoCancel());
        builder.setLights(info.getLightColorArgb(), info.getLightOnMs(), info.getLightOffMs());

        builder.setVibrate(info.getVibrationPattern());

        Uri sound = info.isSoundEnabled() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null;
        builder.setSound(sound);
        builder.setGroup(info.getGroup());

        if (info.getColorArgb() != null) {
            builder.setColor(info.getColorArgb());
        }

        //Big icon
        if (info.getLargeIcon() != 0) {
            // A zero resource id means no large icon. reduceLargeIconSize scales the decoded
            // bitmap down to the platform's large-icon size.
            Bitmap largeIcon = decodeLocalBitmap(info.getLargeIcon());
            if (largeIcon != null) {
                Bitmap reducedIcon = NotificationCompat.reduceLargeIconSize(builder.mContext, largeIcon);
                builder.setLargeIcon(reducedIcon);
            }
        }
        //Big picture
        Bitmap bigPic = null;
        // A local resource takes precedence, and the URL is downloaded only when no resource id is
        // set.
        if (info.getBigPicture() != null) {
            bigPic = decodeLocalBitmap(info.getBigPicture());
        } else if (!TextUtils.isEmpty(info.getBigPictureUrl())) {
            bigPic = downloadAndDecodeBitmap(info.getBigPictureUrl());
        }

        // A picture that failed to decode or download falls back to the big-text style, so the
        // text still expands.
        if (bigPic != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(bigPic);
            style.setBigContentTitle(info.getBigPictureTitle());
            style.setSummaryText(info.getBigPictureText());
            builder.setStyle(style);
        } else {
            //If there is no big picture, we show the big text style
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(info.getText());
            builder.setStyle(style);
        }

        return builder;
    }

    private PendingIntent createDismissIntent(NotificationInfo info) {
        Intent dismissIntent = new Intent("com.eldatec.libs.notifications.action.DISMISS");
        dismissIntent.setClass(this, NotificationBroadcastReceiver.class);
        dismissIntent.putExtra("com.eldatec.libs.notifications.extra.notification_info", info.toJson(this));
        // The request code is the code's hash, so a later notification with the same code reuses
        // this PendingIntent according to the shared flags. Open and dismiss target different
        // component types and do not collide.
        return PendingIntent.getBroadcast(this, info.getCode().hashCode(), dismissIntent, NotificationUtils.getPendingIntentFlag());
    }

    private PendingIntent createOpenIntent(NotificationInfo info) {
        Intent openIntent = new Intent("com.eldatec.libs.notifications.action.OPEN");
        openIntent.setClass(this, NotificationActivity.class);
        openIntent.putExtra("com.eldatec.libs.notifications.extra.notification_info", info.toJson(this));
        return PendingIntent.getActivity(this, info.getCode().hashCode(), openIntent, NotificationUtils.getPendingIntentFlag());
    }

    @Nullable
    private Bitmap decodeLocalBitmap(int resId) {
        return BitmapFactory.decodeResource(getResources(), resId);
    }

    /**
     * Any IOException, including a malformed URL, is logged and mapped to null; decodeStream also
     * returns null for undecodable data. The connection is always disconnected in the finally
     * block.
     */
    @Nullable
    private Bitmap downloadAndDecodeBitmap(String url) {
        HttpURLConnection c = null;
        try {
            URL imgUrl = new URL(url);
            c = (HttpURLConnection) imgUrl.openConnection();
            return BitmapFactory.decodeStream(c.getInputStream());
        } catch (IOException e) {
            Logger.warn(this, "Unable to download image", e);
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, NotificationDisplayService.class, JOB_ID, work);
    }

    private float parseDataAsFloat(Object data) {
        // JSON-style numeric data is expected as Double, for example 2.0 gives 2.0f here and 2 in
        // parseDataAsInt.
        return ((Double) data).floatValue();
    }

    private int parseDataAsInt(Object data) {
        return ((Double) data).intValue();
    }

    private void showNotification(int id, Notification n) {
        NotificationManagerCompat.from(this).notify(id, n);
        // The badge is set to a fixed count of 1, not incremented per posted notification.
        ShortcutBadger.applyCount(this, 1);
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        NotificationInfo info = NotificationInfo.fromIntent(intent, this);
        Notification n = null;
        try {
            // Any exception from building, such as a failed cast or a missing resource, is caught
            // so the job ends without crashing and nothing is shown.
            n = build(info);
        } catch (Exception e) {
            //Handle exception and prevent crash
            Logger.warn(this, "Failed to build notification: " + e);
        }

        if (n == null) {
            Logger.warn(this, "Couldn't show notification");
        } else {
            // info is non-null here because build returns null for null info.
            if (info.shouldWakeUp()) {
                // The flags turn the screen on dimly and keep it on briefly after release; the
                // finally block releases the lock even if posting throws.
                @SuppressLint("InvalidWakeLockTag")
                PowerManager.WakeLock wl = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK
                                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                | PowerManager.ON_AFTER_RELEASE,
                        "gameNotifications:NotificationWL");
                try {
                    wl.acquire();
                    // Using the code's hash as the id means a notification with the same code
                    // replaces the earlier one.
                    showNotification(info.getCode().hashCode(), n);
                } finally {
                    wl.release();
                }
            } else {
                showNotification(info.getCode().hashCode(), n);
            }
        }
    }
}
