/*
 * Checks A/B-test handling against a RecordingServer that serves a config with two tests and a
 * tracking pair. Analytics is a dynamic proxy that records sendEvent calls and captures the header
 * modifier the manager registers. With updates disallowed, one forced update leads to a second
 * config request with negative versions, one listener call, one attribution event and one tracking
 * post. Once updates are allowed, the next request carries positive versions and no attribution is
 * resent.
 */
package com.beltatia.platform.services.remoteconfig.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.beltatia.platform.services.analytics.AnalyticsHeaderModifier;
import com.beltatia.platform.services.analytics.IAnalyticsManager;
import com.beltatia.platform.services.remoteconfig.RemoteConfig;
import com.beltatia.platform.services.remoteconfig.RemoteConfigUrl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.RecordingServer;

@RunWith(RobolectricTestRunner.class)
public class ABTestManagerTest {
    /**
     * serve: version 4, group b, marked for tracking. quiet: version 1, state noanalytics. The
     * tracking key "cohort" and value "t-7" reappear in the attribution and the tracking body.
     */
    private static final String CONFIG = "{\"TFGABTests\":{\"tests\":[{\"name\":\"serve\",\"version\":4,\"group\":\"b\","
            + "\"isSegxpExperiment\":true},{\"name\":\"quiet\",\"version\":1,\"state\":\"noanalytics\"}]},"
            + "\"SegXPTracking\":{\"trackingKey\":\"cohort\",\"trackingValue\":\"t-7\"}}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordingServer server = new RecordingServer();
    /**
     * Each entry is an event name and its parameter map, joined by a space.
     */
    private final List<Object> events = new ArrayList<>();
    private final List<Boolean> handled = new ArrayList<>();
    private AnalyticsHeaderModifier headerModifier;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls up to about 5 s, idling the main looper each round; it returns quietly on timeout.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void newTestsAreSkippedOnceThenJoinedAttributedAndExposed() throws Exception {
        RemoteConfigUrl.REMOTE_CONFIG_PRODUCTION_URL = server.url();
        SegXPExposedNotifier.SEGXP_PRODUCTION_URL = server.url();
        server.route("/config", 200, CONFIG).route("/api/v1/experiments/trackings", 200, "{}");
        IAnalyticsManager analytics = (IAnalyticsManager) Proxy.newProxyInstance(IAnalyticsManager.class.getClassLoader(),
                new Class<?>[]{IAnalyticsManager.class}, (proxy, method, args) -> {
                    // The proxy returns null for every method.
                    if (method.getName().equals("sendEvent")) {
                        events.add(args[0] + " " + args[1]);
                    } else if (args != null && args[0] instanceof AnalyticsHeaderModifier) {
                        headerModifier = (AnalyticsHeaderModifier) args[0];
                    }
                    return null;
                });
        RemoteConfig config = RemoteConfig.init(app).withAnalyticsManager(analytics).withABTestListener(handled::add).build();
        // Disallowing updates makes the following update send the tests with negative versions.
        config.getABTestManager().setUpdatesAllowed(false);
        config.forceUpdate();
        await(() -> handled.size() == 1 && server.requests("/api").size() == 1);

        List<RecordingServer.Request> requests = server.requests("/config");
        // The first request has no abt parameters. The second lists both tests, including quiet,
        // whose state is noanalytics.
        assertEquals(2, requests.size());
        assertFalse(requests.get(0).query.contains("abt"));
        assertTrue(requests.get(1).query.endsWith("&abt[serve]=-4&abt[quiet]=-1"));
        assertEquals(List.of(true), handled);
        // Only serve is attributed, with the tracking pair added. The comparison is by string
        // form, so it relies on the sent map iterating in the same order as this HashMap.
        Map<String, String> attribution = new HashMap<>(Map.of("name", "serve", "version", "4", "group", "b", "cohort", "t-7"));
        assertEquals(List.of("ABTestAttribution " + attribution), events);
        // Only tests marked for tracking are listed, under the tracking value.
        assertEquals("{\"tracking_id\":\"t-7\", \"experiment_slugs\":[\"serve\"]}", server.requests("/api").get(0).body);
        Map<String, String> headers = new HashMap<>();
        headerModifier.editHeader(headers);
        // The header modifier adds joined tests as "version # group".
        assertEquals(Map.of("serve", "4 # b"), headers);

        // Joined tests go with the next request; their attribution is not sent again.
        config.getABTestManager().setUpdatesAllowed(true);
        config.forceUpdate();
        await(() -> handled.size() == 2 && server.requests("/api").size() == 2);
        // A second tracking post still happens, but events stays at one attribution.
        assertTrue(server.requests("/config").get(2).query.endsWith("&abt[serve]=4&abt[quiet]=1"));
        assertEquals(1, events.size());
    }
}
