/*
 * Coordinates local, retention and push notifications, and also serves as the broadcast receiver
 * for the permission request result. Almost every operation is a callback on NotificationState
 * passed to stateRetriever.getState; several of these callbacks save the state through
 * NotificationStatePersistence. The full constructor must run first: it records the static
 * instance, seeds the state, queues a clear, registers the analytics listener and applies the
 * remote config. A notification goes from notify to ShowNotificationAction and then to displayNow,
 * which broadcasts at once, or to displayLater, which sets alarms through schedule. clearSchedules
 * and reschedule cancel or re-arm those alarms, finding them by the hash of the notification code.
 */
package com.eldatec.libs.notifications;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.EventListener;
import com.eldatec.libs.core.EventManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.notifications.network.NotificationApi;
import com.eldatec.libs.remoteconfig.RemoteConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * <p>NotificationManager class takes care of managing and scheduling notifications.</p>
 * <p>First of all you must call NotificationManager.init to initialize this class.</p>
 * <p>Notification applications:
 * <ul>
 *     <li>You can schedule local notifications to be shown later.</li>
 *     <li>You can send push notification to other users.</li>
 *     <li>Retention notifications are scheduled automatically after the configured days.</li>
 * </ul>
 */
public final class NotificationManager extends BroadcastReceiver {
    /**
     * Code used by the automatic retention notification. setConfig clears schedules with this code
     * before it may queue a new one.
     */
    public static final @NotNull String RETENTION_CODE = "retention";

    /**
     * Only the full constructor sets this; the context-only constructor leaves it unchanged. It is
     * read through Companion.getInstance, which logs a warning and returns null while it is unset.
     */
    private static @Nullable NotificationManager instance;

    public static final @NotNull Companion Companion = new Companion();

    /**
     * A single worker thread, so the tasks that clear and notify submit run one at a time, in the
     * order they were submitted.
     */
    private final ExecutorService executor;
    private final Context context;
    private final @NotNull
    AlarmManager alarmManager;
    /**
     * All state reads and changes go through this retriever. InitStateAction also passes it to the
     * FCM controller.
     */
    final @NotNull
    NotificationStateRetriever stateRetriever;

    /**
     * Created by InitStateAction and null until that callback has run, so every reader checks it
     * before use.
     */
    @Nullable NotificationEventSender notificationEventSender;

    /**
     * Listens on the shared EventManager. Each NotificationEventAddedEvent triggers a flush of
     * pending events from the current state; the method returns true only for that event type. As
     * an inner class, it is tied to this instance's state retriever.
     */
    public final class NotificationAnalyticsEventListener implements EventListener {
        @Override
        public boolean onEventReceived(@NotNull Object event) {
            if (event instanceof NotificationState.NotificationEventAddedEvent) {
                stateRetriever.getState(new ProcessPendingEventsAction(NotificationManager.this));
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Set only by the full constructor; when it is null, sendPush sends nothing.
     */
    private @Nullable NotificationApi notificationApi;

    /**
     * You probably want to use {@link #init(Context)} instead
     */
    public NotificationManager(final @NotNull Context context) {
        executor = Executors.newSingleThreadExecutor();
        // The application context is kept, but the alarm service and the state retriever are built
        // from the context exactly as it was passed in.
        this.context = context.getApplicationContext();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        stateRetriever = new NotificationStateRetriever(context);
    }

    /**
     * You probably want to use {@link #init(Context)} instead
     */
    public NotificationManager(
        final @NotNull Context context,
        final @Nullable String userId,
        final @Nullable List<String> optOuts,
        final @NotNull AnalyticsManager analyticsManager,
        final @NotNull RemoteConfig remoteConfig,
        final @NotNull NotificationConfig defaultConfig,
        final boolean debug,
        final @Nullable Class<? extends PushNotificationCustomizer> pushCustomizerClass,
        final @Nullable Class<? extends AppVersionIdentifier> appVersionIdentifierClass,
        final @NotNull NotificationApi notificationApi
    ) {
        this(context);
        // Constructing a second time only logs a warning; the new manager then replaces the old
        // one as the static instance.
        if (instance != null) {
            Logger.warn(this, "NotificationManager constructor is being called more than once.");
        }
        instance = this;

        this.notificationApi = notificationApi;

        // Seeds the user, opt-outs and flags, and creates the event sender and the FCM controller.
        stateRetriever.getState(new InitStateAction(userId, optOuts, debug, pushCustomizerClass,
                appVersionIdentifierClass, this, analyticsManager, context,
                notificationApi));
        // Queues removal of shown notifications, a reset of the badge count to 0, and the clearing
        // of every stored schedule, all on the executor.
        clear();

        final EventManager em = EventManager.get();
        em.unregister(NotificationAnalyticsEventListener.class);
        em.register(new NotificationAnalyticsEventListener());

        // The first time we don't have any config, so lets set the default
        if (!remoteConfig.hasDefaultValue("TFGNotifications")) {
            remoteConfig.defineDefaultValue("TFGNotifications", defaultConfig);
        }
        // The config is applied at once from whatever remote config holds now, which is the
        // default on first run. ConfigUpdateListener applies it again after each finished update.
        setConfig((NotificationConfig) remoteConfig.getData("TFGNotifications"));
        remoteConfig.registerListener(new ConfigUpdateListener(remoteConfig, this));
    }

    /**
     * Static initializer for this class.
     *
     * @param context A context for the Notification manager.
     * @return a builder to configure the notification manager.
     */
    public static @NotNull NotificationManagerBuilder init(final @Nullable Context context) {
        return Companion.init(context);
    }

    /**
     * Once initialized, returns the notification manager instance.
     * @return an instance of NotificationManager
     */
    public static @Nullable
    NotificationManager getInstance() {
        return Companion.getInstance();
    }

    /**
     * Sets an RTC_WAKEUP alarm at info's schedule time that sends the display broadcast. The
     * request code is the hash of info's code, or 0 when there is no code, matching the
     * PendingIntent that clearSchedules builds. A null schedule creates the PendingIntent but sets
     * no alarm. Exceptions from the alarm manager are logged and then dropped.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    void schedule(final NotificationInfo info) {
        Logger.log(this, "Scheduling notification: %s", info.getCode());
        final Intent intent = createDisplayIntent(info);
        final PendingIntent pending = PendingIntent.getBroadcast(context, info.getCode() == null ? 0 : info.getCode().hashCode(), intent, NotificationUtils.getPendingIntentFlag());
        try {
            Long schedule = info.getSchedule();
            if (schedule != null) {
                long schedulec = schedule;
                alarmManager.set(AlarmManager.RTC_WAKEUP, schedulec, pending);
            }
        } catch (Exception e) {
            Logger.log(this, e.getMessage());
        }
    }

    /**
     * Clear all notifications and schedules.
     */
    public synchronized void clear() {
        // The work runs on the executor; synchronized only guards submitting the task, not the
        // work itself.
        executor.execute(() -> {
            Logger.log(NotificationManager.this, "Clearing all notifications");
            NotificationManagerCompat.from(context).cancelAll();
            ShortcutBadger.applyCount(context, 0);
            // A null code clears every stored schedule, whatever its code.
            clearSchedules(null);
        });
    }

    /**
     * Stores the config, fills in a missing default title, and rebuilds retention scheduling.
     * Retention schedules are cleared before the enabled check, so a disabled config still cancels
     * pending retention alarms. Each call that gets past the checks queues a new retention
     * notification.
     */
    synchronized void setConfig(final @NotNull NotificationConfig config) {
        Logger.log(this, "Applying notification config: %s", config);

        if (TextUtils.isEmpty(config.getDefaultTitle())) {
            PackageManager packageManager = context.getPackageManager();
            // The title is set on the passed object before SetConfigAction stores it, so the
            // stored config carries the app label as its title.
            config.setDefaultTitle(context.getApplicationInfo().loadLabel(packageManager).toString());

        }

        stateRetriever.getState(new SetConfigAction(config, this));

        clearSchedules(RETENTION_CODE);
        if (!config.isEnabled()) return;

        if (config.shouldScheduleRetentionNotifications()) {
            Logger.log(this, "Scheduling retention notifications");
            @SuppressWarnings("ConstantConditions") NotificationInfo notification = new NotificationInfo()
                        .withCode(RETENTION_CODE)
                        .withSmallIcon(config.getDefaultIcon())
                        .withTitle(config.getRetentionTitle())
                        .withRandomTexts(config.getRetentionMessages())
                        .withDelayInDays(config.getRetentionDays())
                        .withTargetMain(true);
            // This goes through notify, so the retention notification must pass the same checks in
            // ShowNotificationAction as any other, such as having a code and an icon.
            notify(notification);
        }

        if (config.isRemoteEnabled()) {
            Logger.log(this, "Checking GCM registration");
            // When no controller exists yet, the registration request is skipped.
            FcmController fcmController = FcmController.Companion.getInstance();
            if (fcmController != null) {
                fcmController.requestRegistration();
            }
        }
    }

    /**
     * Cancels the alarms of stored schedules whose code equals the given code, or of all schedules
     * when the code is null, removes those entries from the state and saves it. The cancel intent
     * rebuilds the action, target class and request code used by schedule. PendingIntent matching
     * ignores extras, so it matches the alarm even without the notification JSON. Entries with a
     * null code use request code 0 and are only cleared by a null code.
     */
    public void clearSchedules(final @Nullable String code) {
        stateRetriever.getState(new Function1() {
            public void invoke(@NotNull NotificationState state) {
                Logger.log(NotificationManager.this, "Clearing schedules by code: %s", code);
                for (NotificationInfo info : state.getSchedules()) {
                    if (info == null) continue;
                    if (code == null || code.equals(info.getCode())) {
                        Logger.log(NotificationManager.this, "Cancelling scheduled notification: %s", info);
                        Intent intent = new Intent("com.eldatec.libs.notifications.action.DISPLAY");
                        intent.setClass(NotificationManager.this.getContext(), NotificationBroadcastReceiver.class);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(NotificationManager.this.getContext(),
                                info.getCode() == null ? 0 : info.getCode().hashCode(), intent,
                                NotificationUtils.getPendingIntentFlag());
                        alarmManager.cancel(pendingIntent);
                        state.removeSchedule(info);
                    }
                }

                NotificationStatePersistence.INSTANCE.save(NotificationManager.this.getContext(), state);
            }

            @Override
            public Object invoke(Object state) {
                invoke((NotificationState) state);
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Stores the given opt-outs and enables push notifications for the given user.
     */
    public synchronized void enablePush(final @Nullable String userId, final @Nullable String[] optOuts) {
        // OptOutsAction only sets the opt-outs and does not save; the save happens in the callback
        // of enablePush(userId).
        stateRetriever.getState(new OptOutsAction(optOuts));
        enablePush(userId);
    }

    public @NotNull Context getContext() {
        return context;
    }

    public @NotNull ExecutorService getExecutor$notifications_release() {
        return executor;
    }

    /**
     * Returns whether permission to post notifications has been given by the user.
     */
    public boolean hasPermission() {
        // Before Android 13 (TIRAMISU), posting notifications needs no runtime permission, so this
        // returns true without checking whether the user has turned notifications off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return NotificationUtils.areNotificationsEnabled(context);
        } else {
            return true;
        }
    }

    /**
     * @return whether the badge counter is supported based on the response from the call when
     * a count of 0 is attempted.
     */
    public boolean isBadgeSupported() {
        // ShortcutBadger probes the launcher once per process, up to three attempts, and keeps the result.
        return ShortcutBadger.isBadgeCounterSupported(context);
    }

    /**
     * Checks and routing happen in ShowNotificationAction on the executor thread. A null argument
     * is accepted here and only rejected there, with a warning.
     */
    public void notify(final @Nullable NotificationInfo notification) {
        executor.execute(() -> NotificationManager.this.stateRetriever.getState(new ShowNotificationAction(notification, NotificationManager.this)));
    }

    /**
     * Reacts only to the two result actions that requestPermission registers for. Either one
     * unregisters this receiver, so each new request registers it again. Any other action, or a
     * null intent, is ignored.
     */
    @Override
    public void onReceive(@Nullable Context context, @Nullable Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case "GetPermissionsActivity.permissions_granted":
                    if (context != null) context.unregisterReceiver(this);
                    Log.d("permission_request", "given");
                    break;
                case "GetPermissionsActivity.permissions_denied":
                    if (context != null) context.unregisterReceiver(this);
                    Log.d("permission_request", "denied");
                    break;
            }
        }
    }

    /**
     * Sends user the permissions requests scene.
     */
    public void requestPermission() {
        // Does nothing when permission is already given or when running below Android 13.
        if (!hasPermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("GetPermissionsActivity.permissions_granted");
                filter.addAction("GetPermissionsActivity.permissions_denied");

                // The receiver is registered before the activity starts so the result broadcast is
                // not missed. RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
                ContextCompat.registerReceiver(context, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

                Intent intent = new Intent(context, GetPermissionsActivity.class);
                // NEW_TASK is needed because the stored application context, not an activity,
                // starts this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("permissions", new String[]{Manifest.permission.POST_NOTIFICATIONS});
                context.startActivity(intent);
            }
        }
    }

    /**
     * Reschedules all stored notifications.
     */
    public synchronized void reschedule() {
        // Sets the alarms again for every stored schedule, reusing each entry's stored time. An
        // entry with a code first has its existing alarm cancelled and its entries removed through
        // clearSchedules; an entry without a code is simply removed. The entry is then scheduled
        // and added back. AlarmManager fires an alarm whose time has already passed right away.
        stateRetriever.getState(new Function1() {
            public void invoke(@NotNull NotificationState state) {
                Logger.log(NotificationManager.this, "Rescheduling notifications");
                List<NotificationInfo> list = state.getSchedules();
                for(NotificationInfo notificationInfo : list) {
                    if (notificationInfo != null) {
                        if (notificationInfo.getCode() != null) {
                            clearSchedules(notificationInfo.getCode());
                        } else {
                            state.removeSchedule(notificationInfo);
                        }
                        schedule(notificationInfo);
                        state.addSchedule(notificationInfo);
                    }
                }
                NotificationStatePersistence.INSTANCE.save(NotificationManager.this.getContext(), state);
            }

            @Override
            public Object invoke(Object state) {
                invoke((NotificationState) state);
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Enables push notifications for the given user and requests an FCM registration.
     */
    public synchronized void enablePush(final @Nullable String userId) {
        // Marks remote notifications as enabled in the stored config, records the user, sets
        // registeredOnTfg to 0 and saves, before asking an existing FCM controller to register.
        stateRetriever.getState(new Function1() {
            public void invoke(@NotNull NotificationState state) {
                if (Logger.isEnabled()) {
                    // The joined opt-out text is built only when logging is on; for example,
                    // opt-outs [a, b] are logged as {a, b}.
                    String strOptOuts = "";
                    if (state.getOptOuts() != null) {
                        for (String optOut : state.getOptOuts()) {
                            strOptOuts += (strOptOuts.isEmpty() ? "" : ", ") + optOut;
                        }
                    }
                    Logger.log(NotificationManager.this, "Enabling push notifications for user: %s. With opOuts: {%s}", userId, strOptOuts);
                }
                NotificationConfig config = state.getConfig();
                if (config != null) {
                    config.setRemoteEnabled(true);
                }
                state.setUserId(userId);
                state.setRegisteredOnTfg(0L);
                NotificationStatePersistence.INSTANCE.save(NotificationManager.this.getContext(), state);
                FcmController fcmController = FcmController.Companion.getInstance();
                if (fcmController != null) {
                    fcmController.requestRegistration();
                }
            }

            @Override
            public Object invoke(Object state) {
                invoke((NotificationState) state);
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Sends a push notification to another user.
     *
     * @param toUserId      The user to send the notification to
     * @param messageName   The name of the message
     * @param messageParams A map of params for the message
     */
    public void sendPush(final @Nullable String toUserId, final @Nullable String messageName, final @Nullable Map<String, String> messageParams) {
        // A null recipient or message name becomes an empty string, a null parameter map becomes
        // an empty map, and a missing config or app name sends an empty app name. Without a
        // NotificationApi, nothing is sent.
        stateRetriever.getState(new Function1() {
            public void invoke(@NotNull NotificationState state) {

                NotificationConfig config = state.getConfig();
                String gcmAppName = config != null ? config.getGcmAppName() : null;
                gcmAppName = gcmAppName == null ? "" : gcmAppName;
                if(notificationApi != null) {
                    notificationApi.sendPush(toUserId != null ? toUserId : "",
                            messageName != null ? messageName :"",
                            messageParams != null ? messageParams : MapsKt.emptyMap(),
                            gcmAppName);
                }
            }

            @Override
            public Object invoke(Object state) {
                invoke((NotificationState) state);
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Used by displayNow and by schedule; clearSchedules rebuilds the same action and target
     * without the extra.
     */
    Intent createDisplayIntent(final NotificationInfo info) {
        Intent intent = new Intent("com.eldatec.libs.notifications.action.DISPLAY");
        intent.setClass(context, NotificationBroadcastReceiver.class);
        intent.putExtra("com.eldatec.libs.notifications.extra.notification_info", info.toJson(context));
        return intent;
    }

    /**
     * Both wrappers run their action through the state retriever so that it works on the current
     * state.
     */
    void displayLater(final NotificationInfo info) {
        stateRetriever.getState(new DisplayLaterAction(info, this));
    }

    void displayNow(final NotificationInfo info) {
        stateRetriever.getState(new DisplayNowAction(info, this));
    }

    public static final class Companion {
        private Companion() {
        }

        public @Nullable NotificationManager getInstance() {
            if (NotificationManager.instance != null) {
                return NotificationManager.instance;
            }
            Logger.warn(NotificationManager.class, "You must init the notification manager module before calling this method. " +
                    "Start by calling NotificationManager.init(context).");
            return null;
        }

        public @NotNull NotificationManagerBuilder init(final @Nullable Context context) {
            // This only creates the builder; instance stays unset until the full constructor runs.
            return new NotificationManagerBuilder(context);
        }
    }
}
