/*
 * Exercises the remote-config client under Robolectric, with data either pushed by the test
 * through setData or fetched from a local RecordingServer. Every client is made by the build
 * helper, which records each update callback together with whether it ran on the main looper.
 * awaitUpdates then idles the main looper until enough callbacks have arrived. The tests check the
 * values read back, the preferences written, the request sent, and the exact sequence of
 * callbacks.
 */
package com.beltatia.platform.services.remoteconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.RecordingServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    /**
     * Robolectric's application gives the config a working SharedPreferences store, which the
     * first test reads back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Local HTTP server that answers routed paths and records each request; stopServer shuts it
     * after every test.
     */
    private final RecordingServer server = new RecordingServer();
    /**
     * Callback names in arrival order. The tests compare whole lists, so an extra, missing or
     * reordered callback fails them.
     */
    private final List<String> updates = new ArrayList<>();

    /** A custom data type as a game defines one: merging takes the new values in. */
    public static final class Court implements RemoteConfigCustomDataType<Court> {
        /**
         * Defaults that a merged config replaces.
         */
        String surface = "clay";
        int sets = 3;

        /**
         * Takes both fields from the incoming value, so the Court object handed in as a default
         * ends up holding the config's values.
         */
        @Override
        public void mergeData(Court data) {
            surface = data.surface;
            sets = data.sets;
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private RemoteConfig build(RemoteConfigBuilder builder) {
        // Every client built here has A/B-test initialization disabled, and the same recording
        // listener.
        return builder.disableABTestInitialization().withUpdateListener(new UpdateListener() {
            private void note(String update) {
                // The looper check lets tests assert that callbacks are delivered on the main
                // thread, for example "finished on main".
                updates.add(update + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " off main"));
            }

            public void onUpdateStarted() {
                note("started");
            }

            public void onUpdateFinished() {
                note("finished");
            }

            public void onUpdateUnnecessary() {
                note("unnecessary");
            }

            public void onUpdateFailed() {
                note("failed");
            }
        }).build();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), idling the paused main looper so posted
     * callbacks run. The count is a running total: after one update, awaitUpdates(3) waits for two
     * more. On timeout it returns quietly, and the list assertion that follows reports the
     * failure.
     */
    private void awaitUpdates(int count) throws InterruptedException {
        for (int i = 0; i < 500 && updates.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void configPushedByTheGameIsStoredAndTold() throws Exception {
        // The test supplies the config itself with setData; no server route is set up here.
        RemoteConfig config = build(RemoteConfig.init(app).withPassiveMode(true));
        config.defineDefaultValue("coins", 10);
        // "unknown" has no default, but it is still kept in the raw JSON stored under "rcd".
        config.setData("{\"coins\":25,\"unknown\":true}");
        awaitUpdates(1);
        assertEquals(List.of("finished on main"), updates);
        assertEquals(Integer.valueOf(25), config.getData("coins"));
        // File name and keys are asserted exactly as stored: the raw JSON, "1.0", and an update
        // time above zero.
        SharedPreferences prefs = app.getSharedPreferences("com.eldatec.libs.remoteconfig", 0);
        assertEquals("{\"coins\":25,\"unknown\":true}", prefs.getString("rcd", null));
        assertEquals("1.0", prefs.getString("lav", null));
        assertTrue(prefs.getLong("lut", 0) > 0);

        // The callback vets each incoming config; returning false rejects it, and the listener
        // hears "failed".
        config.registerCallback(new UpdateCallback() {
            @Override
            public boolean shouldAcceptConfig(JSONObject json) {
                return json.optInt("coins") < 100;
            }
        });
        // 500 is not below 100, so this is rejected; the unparsable string next also fails. Both
        // leave coins at 25.
        config.setData("{\"coins\":500}");
        config.setData("not json");
        awaitUpdates(3);
        assertEquals(List.of("finished on main", "failed on main", "failed on main"), updates);
        assertEquals(Integer.valueOf(25), config.getData("coins"));
    }

    @Test
    public void typedValuesTakeTheirDefaultsThenTheConfig() throws Exception {
        RemoteConfig config = build(RemoteConfig.init(app).withPassiveMode(true));
        Court court = new Court();
        config.defineDefaultValue("name", "cup");
        config.defineDefaultValue("prize", 2L);
        config.defineDefaultValue("speed", 1.5f);
        config.defineDefaultValue("ratio", 0.5);
        config.defineDefaultValue("open", false);
        config.defineDefaultValue("rounds", new int[]{1});
        config.defineDefaultValue("players", new String[]{"a"});
        config.defineDefaultValue("flags", new Boolean[]{false});
        config.defineDefaultValue("court", court);
        assertEquals("cup", config.getData("name"));
        // A key with no default is reported absent, and reading it throws instead of returning
        // null.
        assertFalse(config.hasDefaultValue("missing"));
        assertThrows(DefaultValueNotDefinedException.class, () -> config.getData("missing"));

        // 9000000000 is beyond int range, so prize only passes if it is read as the Long its
        // default declares. Each key is read as the type of its default.
        config.setData("{\"name\":\"open\",\"prize\":9000000000,\"speed\":2.5,\"ratio\":0.25,\"open\":true,\"rounds\":[1,2,3],"
                + "\"players\":[\"x\",\"y\"],\"flags\":[true],\"court\":{\"surface\":\"grass\",\"sets\":5}}");
        awaitUpdates(1);
        assertEquals("open", config.getData("name"));
        assertEquals(Long.valueOf(9000000000L), config.getData("prize"));
        assertEquals(Float.valueOf(2.5f), config.getData("speed"));
        assertEquals(Double.valueOf(0.25), config.getData("ratio"));
        assertEquals(Boolean.TRUE, config.getData("open"));
        assertArrayEquals(new int[]{1, 2, 3}, config.<int[]>getData("rounds"));
        assertArrayEquals(new String[]{"x", "y"}, config.getData("players"));
        assertArrayEquals(new Boolean[]{true}, config.getData("flags"));
        // The Court given as the default was merged in place, so the test's own object now holds
        // grass and 5.
        assertEquals("grass 5", court.surface + " " + court.sets);
        // Redefining a default after a config value has arrived does not hide that value.
        config.defineDefaultValue("name", "final");
        assertEquals("open", config.getData("name"));

        // A value of the wrong type keeps the one before.
        config.setData("{\"prize\":\"lots\"}");
        awaitUpdates(2);
        assertEquals(Long.valueOf(9000000000L), config.getData("prize"));
        // Unlike name, the redefined default shows here, after the latest config carried only a
        // mistyped prize.
        config.defineDefaultValue("prize", 1L);
        assertEquals(Long.valueOf(1L), config.getData("prize"));
    }

    @Test
    public void onlineFetchDownloadsWhenDueAndAppliesTheConfig() throws Exception {
        // A static field, so every client in this JVM now fetches from the local server.
        RemoteConfigUrl.REMOTE_CONFIG_PRODUCTION_URL = server.url();
        server.route("/config", 200, "{\"coins\":40}");
        RemoteConfig config = build(RemoteConfig.init(app));
        config.defineDefaultValue("coins", 10);
        // The first start fetches (started, finished). The second start, right after, finds no
        // update due and reports unnecessary.
        config.onStart();
        awaitUpdates(2);
        config.onStart();
        awaitUpdates(3);
        assertEquals(List.of("started on main", "finished on main", "unnecessary on main"), updates);
        assertEquals(Integer.valueOf(40), config.getData("coins"));
        RecordingServer.Request request = server.requests("/config").get(0);
        assertEquals("GET", request.method);
        // The query begins with fixed app, build and library fields. os_v depends on the runtime,
        // so only the prefix and suffix are checked.
        assertTrue(request.query, request.query.startsWith("bundle_id=com.garvozo.games.sports.free.tennis.clash&platform=android"
                + "&build_n=1&game_v=1.0&lib_v=1.55.2-alpha-retry-popup.1&os_v="));
        // Fresh install: ad id, activation date and fiu are all sent empty.
        assertTrue(request.query, request.query.endsWith("&adid=&activation_date=&fiu=&fresh_install=true"));
        assertTrue(request.headers.get("authorization").startsWith("Basic "));

        // forceUpdate fetches even though no update is due. Against a 500, each call gives started
        // then failed (entries 3 to 6), and coins keeps 40.
        server.route("/config", 500, "");
        config.forceUpdate();
        awaitUpdates(5);
        config.forceUpdate();
        awaitUpdates(7);
        assertEquals(List.of("started on main", "failed on main", "started on main", "failed on main"), updates.subList(3, 7));
        assertEquals(Integer.valueOf(40), config.getData("coins"));
    }
}
