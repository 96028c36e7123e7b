/*
 * Drives the analytics manager under Robolectric against a local recording server and checks what
 * was uploaded and what was stored in shared preferences. Every /api/ request gets a 200 reply,
 * and every upload goes to that server. freshProcess resets process-wide state before each test
 * and points the Topaz client's upload URL at the server. defaultTriggers puts the static upload
 * triggers and header creator back afterwards, so later tests see the defaults. uploaded and names
 * read the n-th upload body and return its events array. The tests cover the game-facing wrapper,
 * the count and interval upload triggers, headers on a shared client, time played, and checks on
 * the app id.
 */
package com.eldatec.libs.analytics;

import static adsmanager.core.JoinedAds.await;
import static adsmanager.core.JoinedAds.newProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.beltatia.platform.core.playerconsent.PlayerConsent;
import com.beltatia.platform.services.analytics.topaz.TopazClient;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.gdpr.GDPRHelper;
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
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.RecordingServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every path under /api/ gets an empty 200 reply, and each request is kept so tests can read
     * its path, headers and body.
     */
    private final RecordingServer server = new RecordingServer().route("/api/", 200, "");
    /**
     * setup() takes the activity through create, start and resume, so the app is in the foreground
     * before any test begins.
     */
    private final ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
    /**
     * Events wait in this preferences file under pending_events while no session can take them.
     */
    private final SharedPreferences analyticsPrefs = app.getSharedPreferences("Analytics", 0);

    @Before
    public void freshProcess() throws Exception {
        // A new process: no manager and no Topaz client yet.
        newProcess();
        // A static field outlives each test in the same JVM, so it is cleared here.
        TopazAnalytics.totalTimeTracker = null;
        // The %s is filled with the Topaz app id; for example, the wrapper test expects
        // /api/google-<package>/uploads.
        TopazClient.setTestUrl(server.url() + "/api/%s/uploads");
    }

    @After
    public void defaultTriggers() {
        // These fields are static on TopazClient, so a threshold or interval changed by one test
        // would otherwise carry into the next.
        TopazClient.eventCountThreshold = TopazClient.UPLOAD_THRESHOLD;
        TopazClient.uploadInterval = 0L;
        TopazClient.setSessionHeaderCreator(null);
        server.stop();
    }

    /**
     * The index counts requests under /api/ in arrival order, and an index past the last request
     * throws IndexOutOfBoundsException.
     */
    private List<JsonObject> uploaded(int upload) {
        List<JsonObject> records = new ArrayList<>();
        for (JsonElement record : JsonParser.parseString(server.requests("/api/").get(upload).body).getAsJsonObject().getAsJsonArray("events")) {
            records.add(record.getAsJsonObject());
        }
        return records;
    }

    private List<String> names(int upload) {
        List<String> names = new ArrayList<>();
        for (JsonObject record : uploaded(upload)) {
            // An event with a name field is listed by that name; any other event is listed by its
            // type field.
            names.add(record.has("name") ? record.get("name").getAsString() : record.get("type").getAsString());
        }
        return names;
    }

    @Test
    public void theGamesBridgeRunsSessionsQueuesAndUploadsEvents() throws Exception {
        AnalyticsWrapper.Init(screen.get(), false);
        AnalyticsManager manager = AnalyticsWrapper.instance;
        // The empty hint is missing from the uploaded attributes. The event also gains
        // event_sent_on_closed_session because it is sent before the queued main-looper work runs.
        manager.sendEvent("tutorial", Map.of("step", "1", "hint", ""));
        assertTrue(analyticsPrefs.getString("pending_events", "").contains("tutorial"));
        // Running the main looper lets the session open, and that takes the waiting events out of
        // preferences.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(analyticsPrefs.contains("pending_events"));

        manager.addHeaderModifier("club", "7");
        manager.addEventModifier((name, parameters) -> parameters.put("league", "gold"));
        // sendEventOnce returns true only the first time for a name, so first_win appears once in
        // the upload.
        assertTrue(manager.sendEventOnce("first_win"));
        assertFalse(manager.sendEventOnce("first_win"));
        // Going from NotGranted to Granted gives a legacy consent value of 2 and one
        // UserDataConsent event in the upload.
        AnalyticsWrapper.gdprHelper.setConsentStatus(PlayerConsent.ConsentStatus.NotGranted);
        AnalyticsWrapper.gdprHelper.setConsentStatus(PlayerConsent.ConsentStatus.Granted);
        assertEquals(2, new PlayerConsent(app).getLegacyConsent());
        manager.triggerAllEventsUpload();
        await(() -> server.requests("/api/").size() == 1);
        RecordingServer.Request upload = server.requests("/api/").get(0);
        assertEquals("/api/google-" + app.getPackageName() + "/uploads", upload.path);
        JsonObject header = JsonParser.parseString(upload.body).getAsJsonObject().getAsJsonObject("header");
        assertEquals("7", header.get("club").getAsString());
        // 20 is the default count threshold, and defaultTriggers restores it after each test.
        assertEquals("20", header.get("eventCountThreshold").getAsString());
        assertEquals(List.of("session_open", "tutorial", "catalog.libs.analytics.AppEnteredForeground", "first_win", "UserDataConsent"), names(0));
        assertEquals(JsonParser.parseString("{\"step\":\"1\",\"event_sent_on_closed_session\":\"true\"}"), uploaded(0).get(1).get("attributes"));
        // Only first_win, sent after the event modifier was added, is checked to carry
        // league=gold.
        assertEquals("{\"league\":\"gold\"}", uploaded(0).get(3).get("attributes").toString());

        // The game goes to the background: the session closes and what waits is uploaded; events then wait for the next.
        screen.pause().stop();
        await(() -> server.requests("/api/").size() == 2);
        // Stopping the activity triggers this upload on its own.
        assertEquals(List.of("catalog.libs.analytics.AppEnteredBackground", "session_close"), names(1));
        manager.sendEvent("rematch");
        // With the session closed, new events wait in preferences again until the next start opens
        // a session.
        assertTrue(analyticsPrefs.getString("pending_events", "").contains("rematch"));
        screen.start();
        assertFalse(analyticsPrefs.contains("pending_events"));

        assertTrue(AnalyticsInfoRetriever.isFirstRun(app));
        assertTrue(AnalyticsInfoRetriever.isFirstInstall(app));
        assertEquals(36, AnalyticsInfoRetriever.getFirstInstallId(app).length());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), AnalyticsInfoRetriever.getActivationDate(app));
        // There are two sessions: the one opened at setup and the one opened when the activity
        // started again.
        assertEquals(2, AnalyticsInfoRetriever.getSessionCount(app));
    }

    @Test
    public void theCountAndIntervalTriggersStartUploads() throws Exception {
        // The manager is built directly rather than through the wrapper, with Topaz on and an app
        // id carrying the google- prefix.
        AnalyticsManager manager = AnalyticsManager.init(screen.get(), new GDPRHelper(app)).withTopaz(true)
                .withTopazAppId("google-triggers").finishInit();
        shadowOf(Looper.getMainLooper()).idle();
        // session_open and the foreground event wait already.
        manager.eventCountThreshold(4);
        assertEquals("4", manager.createHeader().get("eventCountThreshold"));
        manager.sendEvent("serve");
        // The sleep gives any upload started by serve time to arrive before the test asserts that
        // none did.
        Thread.sleep(100);
        assertEquals(0, server.requests("/api/").size());
        manager.sendEvent("volley");
        await(() -> server.requests("/api/").size() == 1);

        manager.eventCountThreshold(100);
        // The count is now far out of reach, so only the interval can start the second upload.
        // That upload holds smash alone because the earlier events left with the first.
        manager.periodicUploadInterval(50L);
        manager.sendEvent("smash");
        await(() -> server.requests("/api/").size() == 2);
        assertEquals(List.of("smash"), names(1));
    }

    @Test
    public void onTheSharedClientUploadsCarryBothHeadersTheInstallIdWaitingScreensAndTimePlayed() throws Exception {
        AnalyticsWrapper.Init(screen.get(), false);
        AnalyticsManager manager = AnalyticsWrapper.instance;
        manager.trackScreen("splash");
        shadowOf(Looper.getMainLooper()).idle();
        manager.addHeaderModifier("club", "7");
        // The platform's analytics starts on the same client and adds its own header creator.
        TopazClient.setSessionHeaderCreator(() -> Map.of("TFGPlayerId", "account-1"));
        manager.triggerAllEventsUpload();
        await(() -> server.requests("/api/").size() == 1);
        String installId = server.requests("/api/").get(0).headers.get("x-install-id");
        assertEquals(36, installId.length());
        JsonObject header = JsonParser.parseString(server.requests("/api/").get(0).body).getAsJsonObject().getAsJsonObject("header");
        assertEquals("7", header.get("club").getAsString());
        assertEquals("20", header.get("eventCountThreshold").getAsString());
        assertEquals("account-1", header.get("TFGPlayerId").getAsString());
        assertEquals(installId, header.get("install_id").getAsString());
        // Only the first two names are checked: the screen tracked before the idle comes right
        // after session_open.
        assertEquals(List.of("session_open", "splash"), names(0).subList(0, 2));

        SharedPreferences played = app.getSharedPreferences("TopazTotalTimePlayedTracker", 0);
        screen.pause().stop();
        // -1 is returned when the key is absent, so first >= 0 shows that the stop stored a total.
        long first = played.getLong("TOTAL_TIMED_PLAYED_KEY", -1L);
        screen.restart().resume();
        Thread.sleep(50);
        screen.pause().stop();
        // The 50 ms sleep in the foreground must raise the stored total by at least 50.
        assertTrue(played.getLong("TOTAL_TIMED_PLAYED_KEY", -1L) >= first + 50);
        assertTrue(first >= 0);
    }

    @Test
    public void aTopazAppIdMustCarryThePlatformPrefix() {
        AnalyticsManager.Builder builder = AnalyticsManager.init(screen.get(), new GDPRHelper(app)).withTopaz(true);
        // An id without the google- prefix makes the chain throw IllegalStateException, and the
        // same builder is then reused with a valid id.
        assertThrows(IllegalStateException.class, () -> builder.withTopazAppId("tennis").finishInit());
        // With debug on, -sandbox is appended to the given id.
        assertEquals("google-tennis-sandbox", builder.withTopazAppId("google-tennis").withDebug(true).finishInit().getTopazAppId$core_release());
        // Without Topaz there is nothing to upload.
        AnalyticsManager.init(screen.get(), new GDPRHelper(app)).finishInit().triggerAllEventsUpload();
    }
}
