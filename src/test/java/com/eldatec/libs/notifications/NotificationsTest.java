/*
 * Exercises local and push notifications end to end under Robolectric. A recording server answers
 * /api/ analytics uploads with 200 and /push/ requests with 201 and an empty JSON object.
 * freshProcess clears static state that would survive between tests, then makes the game's Init
 * calls and adds an analytics listener that records each event as its name followed by its
 * parameter map. Scheduled notifications become alarms: fireAlarms fires them, runDisplayWork runs
 * the display job by hand, and posted finds the shown notification by the hash of its code. sent
 * and events let tests wait for the analytics each step produces.
 */
package com.eldatec.libs.notifications;

import static adsmanager.core.JoinedAds.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.JobIntentService;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.beltatia.platform.services.analytics.topaz.TopazClient;
import com.eldatec.libs.analytics.AnalyticsListener;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.notifications.network.NotificationApi;
import com.eldatec.libs.notifications.unity.NotificationWrapper;
import com.eldatec.libs.remoteconfig.unity.RemoteConfigWrapper;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.RecordingServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePlayServices.class, instrumentedPackages = "com.google.android.gms.common.GooglePlayServicesUtilLight")
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordingServer server = new RecordingServer().route("/api/", 200, "").route("/push/", 201, "{}");
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * This is the platform's notification manager, fully qualified to keep it apart from the
     * NotificationManager class in this package.
     */
    private final android.app.NotificationManager shade = app.getSystemService(android.app.NotificationManager.class);
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    /**
     * Copy-on-write lets await iterate the list while the listener appends to it, whatever thread
     * posts events.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void freshProcess() throws Exception {
        // A new process: no managers, no notification state, the servers on this machine; then the game's Init calls.
        Field context = TopazClient.class.getDeclaredField("context");
        // This static field is set to null so that this test's Init does not start from the
        // previous test's context.
        context.setAccessible(true);
        context.set(null, null);
        // JobIntentService caches one work enqueuer per component in a static map. Clearing the
        // map drops enqueuers built in an earlier test.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        TopazClient.setTestUrl(server.url() + "/api/%s/uploads");
        AnalyticsWrapper.instance = null;
        RemoteConfigWrapper.instance = null;
        NotificationWrapper.instance = null;
        // The persisted notification state singleton is also dropped, so state from an earlier
        // test is not read back.
        NotificationStatePersistence.INSTANCE.setInstance$core_release(null);
        NotificationApi.PRODUCTION_URL = server.url() + "/push/";
        // Analytics starts first, and the listener is added before notifications start, so
        // notification events from that Init onward reach the events list.
        AnalyticsWrapper.Init(game, false);
        RemoteConfigWrapper.Init(app, false);
        AnalyticsWrapper.instance.addListener(new AnalyticsListener() {
            @Override
            public void onEventPosted(String name, Map<String, String> parameters, boolean once) {
                events.add(name + parameters);
            }
        });
        // The app name reappears in the push server paths as apps/tennis, and the sender id
        // reappears in the test message's sender.
        NotificationWrapper.Init(game, "tennis", "1234567890", false);
    }

    @After
    public void stop() {
        server.stop();
        for (FirebaseApp firebase : FirebaseApp.getApps(app)) {
            firebase.delete();
        }
        WorkManagerImpl.setDelegate(null);
    }

    /** Runs the display job that the receiver enqueued (this host's job scheduler keeps it without running it). */
    private void runDisplayWork(Intent sent) {
        // The looper runs first so the receiver handling the intent can enqueue the job.
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // When no job is pending, nothing is shown. A pending job is cancelled before it is run
        // here, so the scheduler keeps no copy.
        if (jobs.getPendingJob(NotificationDisplayService.JOB_ID) != null) {
            jobs.cancel(NotificationDisplayService.JOB_ID);
            // The sent intent's extras are copied into a new intent that is handed straight to
            // onHandleWork.
            Robolectric.setupService(NotificationDisplayService.class).onHandleWork(new Intent().putExtras(sent));
        }
    }

    private void fireAlarms() {
        // Every scheduled alarm is fired in list order, each followed by its own display work, so
        // several notifications can appear in one call.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            shadowOf(alarms).fireAlarm(alarm);
            runDisplayWork(shadowOf(alarm.operation).getSavedIntent());
        }
    }

    private Notification posted(String code) {
        for (StatusBarNotification shown : shade.getActiveNotifications()) {
            // The notification id is expected to equal the code's hashCode, and null comes back
            // when nothing matches.
            if (shown.getId() == code.hashCode()) {
                return shown.getNotification();
            }
        }
        return null;
    }

    private boolean sent(String event) {
        // The match is on the prefix, since each entry is the event name followed directly by its
        // parameter map.
        return events.stream().anyMatch(posted -> posted.startsWith(event));
    }

    @Test
    public void initBuildsTheManagerAndAsksForThePermission() {
        assertNotNull(NotificationManager.getInstance());
        // HasPermission follows the shade's enabled flag here, so turning the flag off makes it
        // return false.
        assertTrue(NotificationWrapper.HasPermission());
        shadowOf(shade).setNotificationsEnabled(false);
        assertFalse(NotificationWrapper.HasPermission());

        NotificationWrapper.RequestPermission();
        // The request opens GetPermissionsActivity, passing the permissions to ask for in the
        // permissions extra.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(GetPermissionsActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, ask.getStringArrayExtra("permissions")[0]);
        // A denied answer for request code 1 is delivered to the activity as the system would
        // deliver it.
        Robolectric.buildActivity(GetPermissionsActivity.class, ask).setup().get()
                .onRequestPermissionsResult(1, ask.getStringArrayExtra("permissions"), new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("denied", ShadowLog.getLogsForTag("permission_request").get(0).msg);
        // After the denial, the library's NotificationManager must not be registered as a
        // broadcast receiver.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(wrapper -> wrapper.broadcastReceiver instanceof NotificationManager));
    }

    @Test
    public void aScheduledNotificationIsPostedWhenItsAlarmFiresAndClearCancelsAll() throws Exception {
        // The delay is in seconds: 120 puts the alarm about 120_000 ms after now, checked with a 5
        // second margin.
        NotificationWrapper.DisplayLater("coach", "Coach Ana", "Practise your serve", 120);
        // The picture is given as a drawable resource name and ends up as the notification's big
        // picture.
        NotificationWrapper.DisplayLaterWithLocalPicture("trophy", "New trophy", "Polish it", 45, "ic_info_outline_white_18dp", "Trophy", "Shiny");
        await(() -> shadowOf(alarms).getScheduledAlarms().size() == 2);
        long inTwoMinutes = System.currentTimeMillis() + 120_000;
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(alarm -> Math.abs(alarm.getTriggerAtMs() - inTwoMinutes) < 5_000));

        fireAlarms();
        Notification coach = posted("coach");
        assertEquals(NotificationDisplayService.CHANNEL_ID, coach.getChannelId());
        assertEquals("Coach Ana", coach.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The message is read from the big-text extra, so the expanded text style is in use.
        assertEquals("Practise your serve", coach.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNotNull(posted("trophy").extras.get(Notification.EXTRA_PICTURE));
        // Showing a notification posts a NotificationReceived analytics event, which the listener
        // records.
        await(() -> sent("catalog.libs.notifications.NotificationReceived"));

        NotificationWrapper.DisplayLater("rematch", "Your rival waits", 60);
        await(() -> shadowOf(alarms).getScheduledAlarms().size() == 1);
        // Clear removes both the notifications already in the shade and those still waiting as
        // alarms.
        NotificationWrapper.Clear();
        await(() -> shade.getActiveNotifications().length == 0 && shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void aCustomLayoutShowsTheGamesTexts() throws Exception {
        // The whole layout comes as one JSON string, and its texts, sizes, colours and drawable
        // names fill a custom content view.
        NotificationWrapper.DisplayLaterWithIconTextNotification("{\"tag\":\"league\",\"delayInSeconds\":40,\"titleText\":\"League\","
                + "\"titleTextSize\":14,\"titleTextColor\":\"#FFFFFF\",\"descriptionText\":\"You moved up\",\"descriptionTextSize\":12,"
                + "\"descriptionTextColor\":\"#CCCCCC\",\"iconRightText\":\"+3\",\"iconRightTextSize\":10,\"iconRightTextColor\":\"#00FF00\","
                + "\"backgroundBack\":\"league_bg\",\"iconLeft\":\"shield\",\"iconRight\":\"arrow\"}");
        await(() -> shadowOf(alarms).getScheduledAlarms().size() == 1);
        fireAlarms();

        // Applying the RemoteViews with the application context inflates it, so its texts can be
        // read as ordinary views.
        android.view.View shown = posted("league").contentView.apply(app, null);
        android.widget.TextView title = shown.findViewById(com.beltatia.platform.unity.R.id.title_text);
        assertEquals("League", title.getText().toString());
        // The six-digit #FFFFFF comes back with full alpha, as 0xFFFFFFFF.
        assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
        assertEquals("+3", ((android.widget.TextView) shown.findViewById(com.beltatia.platform.unity.R.id.icon_right_text)).getText().toString());
    }

    @Test
    public void retentionNotificationsFollowTheGamesConfig() throws Exception {
        // Setting remote config data alone schedules the retention notification, and retentionDays
        // [2] gives one alarm two days out.
        RemoteConfigWrapper.SetData("{\"TFGNotifications\":{\"retentionTitle\":\"We miss you\",\"retentionDays\":[2],"
                + "\"retentionMessages\":[\"Your racket is waiting\"]}}");
        await(() -> shadowOf(alarms).getScheduledAlarms().size() == 1);
        ShadowAlarmManager.ScheduledAlarm retention = shadowOf(alarms).getScheduledAlarms().get(0);
        // The gap is divided by 86_400_000 ms per day and rounded, which absorbs the time since
        // scheduling: about 172_800_000 ms gives 2.
        assertEquals(2, Math.round((retention.getTriggerAtMs() - System.currentTimeMillis()) / 86_400_000.0));
        NotificationInfo info = NotificationInfo.fromIntent(shadowOf(retention.operation).getSavedIntent(), app);
        // The alarm carries the fixed code retention and takes its text from retentionMessages.
        assertEquals("retention", info.getCode());
        assertEquals("Your racket is waiting", info.getText());

        // A config that turns notifications off drops the retention schedule and refuses new notifications.
        RemoteConfigWrapper.SetData("{\"TFGNotifications\":{\"enabled\":false}}");
        // enabled false cancels the pending retention alarm.
        await(() -> shadowOf(alarms).getScheduledAlarms().isEmpty());
        NotificationWrapper.DisplayLater("rematch", "Your rival waits", 60);
        // The sleep leaves time for a late alarm to appear before the test asserts that none did.
        Thread.sleep(300);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void notificationsWithoutTheirRequiredPartsAreDropped() throws Exception {
        // A null code and a null text each cause the notification to be dropped, so only kept
        // reaches the alarm manager.
        NotificationWrapper.DisplayLater(null, "No code", 60);
        NotificationWrapper.DisplayLater("silent", null, 60);
        NotificationWrapper.DisplayLater("kept", "Has code and text", 60);
        await(() -> shadowOf(alarms).getScheduledAlarms().size() == 1);
        // Waiting after the first alarm appears shows that the dropped notifications were not just
        // slower to arrive.
        Thread.sleep(300);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void tappingOpensTheGameAndTapAndDismissReachAnalytics() throws Exception {
        NotificationWrapper.DisplayLater("coach", "Coach Ana", "Practise your serve", 120);
        await(() -> shadowOf(alarms).getScheduledAlarms().size() == 1);
        fireAlarms();

        // The content intent opens NotificationActivity, which starts the game's launch activity
        // with the notification's data attached.
        posted("coach").contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(NotificationActivity.class, tap).setup();
        Intent toGame = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), toGame.getComponent());
        assertEquals("coach", NotificationInfo.fromIntent(toGame, app).getCode());
        // The delete intent is what the system sends when the notification is swiped away, and it
        // produces NotificationDismissed.
        posted("coach").deleteIntent.send();

        await(() -> sent("catalog.libs.notifications.NotificationDismissed"));
        // The first recorded entry that starts with the accepted event's name is used, and get()
        // throws if none was posted.
        String accepted = events.stream().filter(event -> event.startsWith("catalog.libs.notifications.NotificationAccepted")).findFirst().get();
        assertTrue(accepted, accepted.contains("Id=coach") && accepted.contains("source=LOCAL_NOTIFICATION"));
        // The time is in seconds, as its name says.
        java.util.regex.Matcher time = java.util.regex.Pattern.compile("accept_time_seconds_since_epoch=(\\d+)").matcher(accepted);
        assertTrue(accepted, time.find() && Math.abs(Long.parseLong(time.group(1)) - System.currentTimeMillis() / 1000) < 60);
    }

    @Test
    public void pushRegistersTheTokenOnTheServerAndShowsMessages() throws Exception {
        // The service is created before any push setup, to show that remote messages are ignored
        // at first.
        FcmMessageListenerService fcm = Robolectric.setupService(FcmMessageListenerService.class);
        RemoteMessage message = new RemoteMessage.Builder("1234567890@fcm.googleapis.com").addData("title", "Match ready")
                .addData("body", "Your opponent is online").addData("jobId", "camp-9").build();
        // Remote notifications are off until the game enables push.
        fcm.onMessageReceived(message);
        shadowOf(Looper.getMainLooper()).idle();
        // No broadcast means the message never reached the display path.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // Play services and Firebase come up only here, so the earlier message ran without them.
        DevicePlayServices.install(app);
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1234567890:android:0123456789abcdef")
                .setProjectId("tennis-test").setApiKey("test-api-key").setGcmSenderId("1234567890").build());
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        // The active network is made to report the validated capability before WorkManager starts.
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), validated);
        // WorkManager is set up by hand for this process, and stop() clears its delegate
        // afterwards.
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build());
        fcm.onNewToken(DevicePlayServices.TOKEN);
        // Enabling push sends the token given to onNewToken, along with the player id and the
        // opt-out list, to the device endpoint under apps/tennis.
        NotificationWrapper.EnablePush("player-7", new String[]{"marketing"});
        await(() -> !server.requests("/push/apps/tennis/notifiers/gcm/device").isEmpty());
        JsonObject registration = JsonParser.parseString(server.requests("/push/").get(0).body).getAsJsonObject();
        assertEquals(DevicePlayServices.TOKEN, registration.get("token").getAsString());
        assertEquals("player-7", registration.get("user_id").getAsString());
        assertEquals("marketing", registration.getAsJsonArray("opt_out").get(0).getAsString());
        // The push server is called with Basic authorization.
        assertTrue(server.requests("/push/").get(0).headers.get("authorization").startsWith("Basic "));
        await(() -> sent("NotificationTokenSent"));

        fcm.onMessageReceived(message);
        shadowOf(Looper.getMainLooper()).idle();
        // The first broadcast is the one this message produced, since the earlier message sent
        // none.
        runDisplayWork(shadowOf(app).getBroadcastIntents().get(0));
        Notification push = shade.getActiveNotifications()[0].getNotification();
        assertEquals("Match ready", push.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The jobId data field is reported as campaign_id, with PUSH_NOTIFICATION as the source.
        await(() -> events.stream().anyMatch(event -> event.contains("campaign_id=camp-9") && event.contains("PUSH_NOTIFICATION")));

        // SendPush posts to the target user's notifications path and wraps the name and params
        // under notification.message.
        NotificationWrapper.SendPush("player-9", "rematch_request", Map.of("from", "player-7"));
        await(() -> !server.requests("/push/apps/tennis/users/player-9/notifications").isEmpty());
        assertEquals("{\"notification\":{\"message\":{\"name\":\"rematch_request\",\"params\":{\"from\":\"player-7\"}}}}",
                server.requests("/push/apps/tennis/users/").get(0).body);
    }
}
