/*
 * Robolectric tests of RemoteConfig along three paths: typed JSON pushed through the Unity
 * wrapper, a download from the recording server that carries one AB test, and a download that
 * fails. The update callbacks land in the shared updates list through listened, and each test
 * polls with await until the expected count arrives. Static settings such as the wrapper instance,
 * the analytics client's context and the production config URL are set at the start of the tests
 * that use them. The server is stopped after every test.
 */
package com.eldatec.libs.remoteconfig;

import static adsmanager.core.JoinedAds.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.beltatia.platform.services.analytics.topaz.TopazClient;
import com.beltatia.platform.services.remoteconfig.UpdateListener;
import com.eldatec.libs.analytics.AnalyticsListener;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.remoteconfig.unity.RemoteConfigWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.RecordingServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The recording server answers the paths given to route with a fixed status and body, and
     * keeps every request so the tests can check queries and headers.
     */
    private final RecordingServer server = new RecordingServer();
    /**
     * The listener callbacks can add entries while the test thread polls the list through await,
     * so the list is a concurrent one.
     */
    private final List<String> updates = new CopyOnWriteArrayList<>();

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Registers a listener that records each UpdateListener callback by name, so a test can assert
     * their order. It returns the same config for chaining.
     */
    private RemoteConfig listened(RemoteConfig config) {
        config.registerListener(new UpdateListener() {
            public void onUpdateStarted() {
                updates.add("started");
            }

            public void onUpdateFinished() {
                updates.add("finished");
            }

            public void onUpdateUnnecessary() {
                updates.add("unnecessary");
            }

            public void onUpdateFailed() {
                updates.add("failed");
            }
        });
        return config;
    }

    @Test
    public void theGamePushesTypedDataThroughItsBridge() throws Exception {
        // The instance is cleared before Init so the config read on the next line comes from this
        // Init call.
        RemoteConfigWrapper.instance = null;
        RemoteConfigWrapper.Init(app, false);
        RemoteConfig config = listened(RemoteConfigWrapper.instance);
        // With Init given false, no AB test manager exists, as this assertion shows.
        assertNull(config.getABTestManager());
        config.defineDefaultValue("rally", 8);
        config.defineDefaultValue("courts", new String[]{"clay"});
        config.defineDefaultValue("speed", 1.5f);
        config.onStart();
        // Valid JSON that replaces all three defaults gives "finished". The second call is not
        // JSON and gives "failed". onStart before them gave "unnecessary", which makes three
        // events.
        RemoteConfigWrapper.SetData("{\"rally\":12,\"courts\":[\"clay\",\"grass\"],\"speed\":\"fast\"}");
        RemoteConfigWrapper.SetData("not json");
        await(() -> updates.size() == 3);

        assertEquals(List.of("unnecessary", "finished", "failed"), updates);
        assertEquals(Integer.valueOf(12), config.getData("rally"));
        // The array value is replaced whole by the pushed one.
        assertArrayEquals(new String[]{"clay", "grass"}, config.getData("courts"));
        // A value of another type keeps the default.
        assertEquals(Float.valueOf(1.5f), config.getData("speed"));
        // A key that has neither a default nor pushed data throws instead of returning null.
        assertThrows(DefaultValueNotDefinedException.class, () -> config.getData("tiebreak"));
        // The wrapper path never contacts the server.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void onStartDownloadsTheConfigAndJoinsItsABTestsOnce() throws Exception {
        // A new process whose analytics uploads go to the stand-in server.
        Field context = TopazClient.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, null);
        // The analytics uploads go to server.url() followed by /api/<id>/uploads, with %s left for
        // the client to fill. The "/api/" route answers them with 200.
        TopazClient.setTestUrl(server.url() + "/api/%s/uploads");
        RemoteConfigUrl.REMOTE_CONFIG_PRODUCTION_URL = server.url();
        // The config body sets rally to 15 and offers one test, net_v2, at version 4 in group a.
        server.route("/config", 200, "{\"rally\":15,\"TFGABTests\":{\"tests\":[{\"name\":\"net_v2\",\"version\":4,\"group\":\"a\"}]}}")
                .route("/api/", 200, "");
        AnalyticsManager analytics = AnalyticsManager.init(Robolectric.buildActivity(Activity.class).setup().get(), new GDPRHelper(app))
                .withTopaz(true).withTopazAppId("google-remote-config").finishInit();
        List<Map<String, String>> attributions = new CopyOnWriteArrayList<>();
        // Only ABTestAttribution events are kept, so the count shows how often the attribution was
        // posted.
        analytics.addListener(new AnalyticsListener() {
            @Override
            public void onEventPosted(String name, Map<String, String> parameters, boolean once) {
                if (name.equals("ABTestAttribution")) {
                    attributions.add(parameters);
                }
            }
        });
        List<Boolean> handled = new CopyOnWriteArrayList<>();
        RemoteConfig config = RemoteConfig.init(app).withUpdateInterval(1L).withAnalyticsManager(analytics)
                .withABTestListener(handled::add).build();
        config.defineDefaultValue("rally", 8);
        // Because updates are not allowed, the config that offers tests is refused and fetched
        // again. The trace of this is in the assertions below.
        config.getABTestManager().setUpdatesAllowed(false);
        config.onStart();
        await(() -> handled.size() == 1);

        // The first config with tests is refused and asked for again, with the offered tests as skipped.
        List<RecordingServer.Request> fetches = server.requests("/config");
        assertEquals(2, fetches.size());
        assertFalse(fetches.get(0).query.contains("abt["));
        // A skipped test is sent as its name with its version negated: version 4 gives
        // abt[net_v2]=-4.
        assertTrue(fetches.get(1).query.endsWith("&abt[net_v2]=-4"));
        assertTrue(fetches.get(1).headers.get("authorization").startsWith("Basic "));
        assertEquals(List.of(true), handled);
        assertEquals(Integer.valueOf(15), config.getData("rally"));
        assertEquals("[net_v2{4/a/default}]", config.getABTestManager().getTests().toString());
        // The analytics header stores a joined test as "version # group", so 4 and a give "4 # a".
        assertEquals("4 # a", analytics.createHeader().get("net_v2"));
        assertEquals(List.of(Map.of("name", "net_v2", "version", "4", "group", "a")), attributions);

        // A forced update calls the AB test listener again, but the attribution count stays at 1,
        // so the attribution is posted only once.
        config.forceUpdate();
        await(() -> handled.size() == 2);
        assertEquals(1, attributions.size());
    }

    @Test
    public void aFailedDownloadKeepsTheValues() throws Exception {
        RemoteConfigUrl.REMOTE_CONFIG_PRODUCTION_URL = server.url();
        server.route("/config", 503, "");
        // AB test initialization is turned off, so only the plain download runs.
        RemoteConfig config = listened(RemoteConfig.init(app).disableABTestInitialization().build());
        config.defineDefaultValue("rally", 8);
        config.forceUpdate();
        await(() -> updates.size() == 2);
        assertEquals(List.of("started", "failed"), updates);
        // The 503 answer leads to exactly one request, with no retry, and the default of 8 stays
        // in place.
        assertEquals(1, server.requests("/config").size());
        assertEquals(Integer.valueOf(8), config.getData("rally"));
    }
}
