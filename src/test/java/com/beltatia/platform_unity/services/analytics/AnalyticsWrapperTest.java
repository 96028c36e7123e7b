/*
 * Tests the analytics wrapper's static entry points against a RecordingServer that stands in for
 * the upload endpoint. Before each test, and again wherever a relaunch is simulated, freshProcess
 * clears the wrapper instance and the client's static context and points uploads at the server.
 * The test drives the process lifecycle by hand: ON_START opens a session, and foreground waits
 * for its event; ON_STOP closes it. A listener counts sessions and posted events, and upload
 * bodies are parsed as JSON to check records, headers, batching and retries. After each test the
 * process is sent to the background, and the next test starts only once every opened session has
 * closed.
 */
package com.beltatia.platform_unity.services.analytics;

import static adsmanager.core.JoinedAds.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.beltatia.platform.services.analytics.AnalyticsListener;
import com.beltatia.platform.services.analytics.AnalyticsManager;
import com.beltatia.platform.services.analytics.topaz.TopazClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.RecordingServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsWrapperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created but not resumed; it only serves as the context for Init.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    /**
     * Every /api/ path answers 200 unless a test reroutes it.
     */
    private final RecordingServer server = new RecordingServer().route("/api/", 200, "");
    /**
     * The process lifecycle is cast to its registry so the test can push events and states itself.
     */
    private final LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
    /**
     * Session lengths handed to the bridge, since each test passes closed::add as the bridge.
     */
    private final List<Double> closed = new CopyOnWriteArrayList<>();
    /**
     * These collections and counters are written by listener callbacks while the polling loops
     * read them.
     */
    private final List<String> posted = new CopyOnWriteArrayList<>();
    private volatile int sessionsStarted;
    private volatile int sessionsEnded;

    @Before
    public void freshProcess() throws Exception {
        // A new process: no manager and no Topaz client yet.
        AnalyticsWrapper.instance = null;
        // Reflection nulls the static context so the client is built again. Stored preferences
        // stay, which is what factsForTheGame relies on.
        Field context = TopazClient.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, null);
        // %s becomes the app id, giving for example /api/app-upload/uploads.
        TopazClient.setTestUrl(server.url() + "/api/%s/uploads");
    }

    @After
    public void background() throws InterruptedException {
        // CREATED stops the process if a test left it started; waiting for balanced counts keeps a
        // session from running into the next test.
        process.setCurrentState(Lifecycle.State.CREATED);
        await(() -> sessionsEnded == sessionsStarted);
        server.stop();
    }

    private void init(String appId, String installDate, IAnalyticsUnityAndroidCallbackBridge bridge) {
        // "account-1" becomes the player id, "first-1" the FIU and "install-1" the install id
        // header; installDate feeds first_install_date.
        AnalyticsWrapper.Init(activity, false, appId, "account-1", "first-1", "install-1", installDate, "2.0", "7", false, bridge, null);
        listen();
    }

    private void listen() {
        AnalyticsWrapper.instance.addListener(new AnalyticsListener() {
            @Override
            public void onEventPosted(String name, Map<String, String> parameters, boolean once) {
                posted.add(name);
            }

            @Override
            public void onSessionStarted() {
                sessionsStarted++;
            }

            @Override
            public void onSessionEnded() {
                sessionsEnded++;
            }
        });
        // Runs anything Init or addListener posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void foreground() throws InterruptedException {
        int before = posted.size();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        // Only events posted after this call count, so a foreground event from an earlier launch
        // cannot satisfy the wait.
        await(() -> posted.subList(before, posted.size()).contains("catalog.libs.analytics.AppEnteredForeground"));
    }

    private JsonObject body(int upload) {
        // Index counts uploads in the order the server received them.
        return JsonParser.parseString(server.requests("/api/").get(upload).body).getAsJsonObject();
    }

    private List<JsonObject> uploaded() {
        List<JsonObject> records = new ArrayList<>();
        for (int upload = 0; upload < server.requests("/api/").size(); upload++) {
            for (JsonElement record : body(upload).getAsJsonArray("events")) {
                records.add(record.getAsJsonObject());
            }
        }
        return records;
    }

    private List<String> uploadedNames() {
        List<String> names = new ArrayList<>();
        for (JsonObject record : uploaded()) {
            // Session records carry only a type (session_open, session_close), so the type stands
            // in for the name.
            names.add(record.has("name") ? record.get("name").getAsString() : record.get("type").getAsString());
        }
        return names;
    }

    private JsonObject uploadedEvent(String name) {
        for (JsonObject record : uploaded()) {
            if (record.has("name") && record.get("name").getAsString().equals(name)) {
                return record;
            }
        }
        throw new AssertionError(name + " not uploaded");
    }

    @Test
    public void initBuildsTheManagerInBothForms() throws Exception {
        init("app-init", "2022-03-04T05:06:07Z", closed::add);
        // The wrapper holds the manager singleton itself.
        assertSame(AnalyticsManager.getInstance(), AnalyticsWrapper.instance);
        assertEquals("first-1", AnalyticsWrapper.instance.getFIU());
        Map<String, String> header = AnalyticsManager.getInstance().createHeader();
        assertEquals("account-1", header.get("TFGPlayerId"));
        // The account id fills both player header keys.
        assertEquals("account-1", header.get("WLSAccountId"));
        // Calling the short form again keeps the existing manager.
        AnalyticsWrapper.Init(activity, true);
        assertSame(AnalyticsManager.getInstance(), AnalyticsWrapper.instance);
        foreground();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        await(() -> closed.size() == 1 && !server.requests("/api/app-init/").isEmpty());
        // The ISO timestamp is cut to its date.
        assertEquals("2022-03-04", body(0).getAsJsonObject("header").get("first_install_date").getAsString());

        // The short form: placeholder install facts and no bridge; sessions still close.
        freshProcess();
        AnalyticsWrapper.Init(activity, false);
        listen();
        // Without install facts, the FIU is the all-zero UUID and the player id is empty.
        assertEquals("00000000-0000-0000-0000-000000000000", AnalyticsWrapper.instance.getFIU());
        assertEquals("", AnalyticsManager.getInstance().createHeader().get("TFGPlayerId"));
        foreground();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // Two ends in total, one per launch.
        await(() -> sessionsEnded == 2);
        // Without Topaz there is nothing to upload.
        AnalyticsManager.init(activity).finishInit().triggerAllEventsUpload();
    }

    @Test
    public void anUnreadableInstallDateLeavesTheFirstInstallDateEmpty() throws Exception {
        init("app-bad-date", "04/03/2022", closed::add);
        foreground();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        await(() -> closed.size() == 1 && !server.requests("/api/").isEmpty());
        // "04/03/2022" is not ISO, so the date is sent empty rather than guessed.
        assertEquals("", body(0).getAsJsonObject("header").get("first_install_date").getAsString());
    }

    @Test
    public void foregroundOpensAndBackgroundClosesTheSession() throws Exception {
        init("app-session", "2022-03-04T05:06:07Z", closed::add);
        foreground();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        await(() -> closed.size() == 1 && uploadedNames().contains("session_close"));
        assertEquals(List.of("session_open", "catalog.libs.analytics.AppEnteredForeground",
                "catalog.libs.analytics.AppEnteredBackground", "session_close"), uploadedNames());
        // session_close's length equals exactly what the bridge received.
        assertEquals(closed.get(0), uploaded().get(3).get("length").getAsDouble(), 0.0);
        assertEquals(1, AnalyticsWrapper.GetSessionCount());
    }

    @Test
    public void eventsAreFilteredQueuedModifiedAndSentOnce() throws Exception {
        init("app-events", "2022-03-04T05:06:07Z", closed::add);
        // The array form pairs keys with values by index and drops pairs with an empty key or
        // value: step=1 stays, while hint and "" go. Logged before any session, it is queued in
        // preferences.
        AnalyticsWrapper.LogEvent("tutorial", new String[]{"step", "hint", ""}, new String[]{"1", "", "x"}, 3, false);
        assertTrue(app.getSharedPreferences("Analytics", 0).getString("pending_events", "").contains("tutorial"));
        foreground();
        // Extra data joins the attributes of later events, and the header changes reach the upload
        // header.
        AnalyticsWrapper.SetExtraData(Map.of("league", "gold"));
        AnalyticsWrapper.SetHeader(Map.of("club", "7"));
        AnalyticsWrapper.AddHeaderModifier("country", "br");
        AnalyticsWrapper.LogEvent("match_won", Map.of("score", "6-4"), false);
        AnalyticsWrapper.LogEvent("first_win", Map.of(), true);
        // Once-only events are sent a single time, so this repeat is dropped.
        AnalyticsWrapper.LogEvent("first_win", Map.of(), true);
        AnalyticsWrapper.TrackScreen("lobby");
        AnalyticsWrapper.TriggerAllEventsUpload();
        await(() -> uploadedNames().contains("lobby"));

        // The queued event is flagged as sent on a closed session.
        assertEquals("{\"step\":\"1\",\"event_sent_on_closed_session\":\"true\"}", uploadedEvent("tutorial").get("attributes").toString());
        assertEquals("{\"score\":\"6-4\",\"league\":\"gold\"}", uploadedEvent("match_won").get("attributes").toString());
        assertEquals(1, uploadedNames().stream().filter("first_win"::equals).count());
        assertEquals("screen", uploadedEvent("lobby").get("type").getAsString());
        JsonObject header = body(0).getAsJsonObject("header");
        assertEquals("7", header.get("club").getAsString());
        assertEquals("br", header.get("country").getAsString());
    }

    @Test
    public void uploadsReachTheServerInBatchesAndKeepWhatFailed() throws Exception {
        init("app-upload", "2022-03-04T05:06:07Z", closed::add);
        foreground();
        AnalyticsWrapper.TriggerAllEventsUpload();
        await(() -> server.requests("/api/").size() == 1);
        RecordingServer.Request upload = server.requests("/api/").get(0);
        assertEquals("/api/app-upload/uploads", upload.path);
        // Uploads are gzip-compressed and tagged with app, install and library ids.
        assertEquals("gzip", upload.headers.get("content-encoding"));
        assertEquals("app-upload", upload.headers.get("x-app-id"));
        assertEquals("install-1", upload.headers.get("x-install-id"));
        assertEquals("1.55.2-alpha-retry-popup.1", upload.headers.get("x-client-version"));
        // Upload time is in seconds and is only checked to be within a minute.
        assertTrue(Math.abs(Long.parseLong(upload.headers.get("x-upload-time")) - System.currentTimeMillis() / 1000) < 60);

        // The client's own batching: enough waiting events start an upload by themselves.
        for (int i = 0; i < TopazClient.UPLOAD_THRESHOLD; i++) {
            AnalyticsWrapper.LogEvent("rally", Map.of("shot", String.valueOf(i)), false);
        }
        // No trigger is called: reaching the threshold uploads on its own. The first upload's two
        // records (session_open, foreground) are subtracted.
        await(() -> server.requests("/api/").size() == 2);
        assertEquals(TopazClient.UPLOAD_THRESHOLD, uploaded().size() - 2);

        // A failed upload keeps its events for the next one.
        server.route("/api/", 503, "");
        AnalyticsWrapper.LogEvent("offline", Map.of("score", "7-5"), false);
        AnalyticsWrapper.TriggerAllEventsUpload();
        await(() -> server.requests("/api/").size() == 3);
        server.route("/api/", 200, "");
        AnalyticsWrapper.TriggerAllEventsUpload();
        await(() -> server.requests("/api/").size() == 4);
        // The retry sends exactly the events of the failed upload.
        assertEquals(body(2).get("events"), body(3).get("events"));
        AnalyticsWrapper.TriggerAllEventsUpload();
        Thread.sleep(200);
        // With nothing left, a trigger makes no request.
        assertEquals(4, server.requests("/api/").size());
    }

    @Test
    public void factsForTheGame() throws Exception {
        init("app-facts", "2022-03-04T05:06:07Z", closed::add);
        assertTrue(AnalyticsWrapper.IsFirstRun());
        // Counts stay at zero until a foreground opens a session.
        assertEquals(0, AnalyticsWrapper.GetSessionCount());
        foreground();
        assertEquals(1, AnalyticsWrapper.GetSessionCount());
        assertTrue(AnalyticsWrapper.IsFirstRun());
        assertEquals("first-1", AnalyticsWrapper.instance.getFIU());

        // The next launch of the app is no longer the first run.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        await(() -> closed.size() == 1);
        freshProcess();
        init("app-facts", "2022-03-04T05:06:07Z", closed::add);
        // The relaunch reads the stored state: no longer a first run, and the session count
        // carries on to 2.
        assertFalse(AnalyticsWrapper.IsFirstRun());
        foreground();
        assertEquals(2, AnalyticsWrapper.GetSessionCount());
    }
}
