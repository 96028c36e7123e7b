/*
 * Checks that AdQualityReporter sends a quality event to the report URL named in its config, over
 * HTTPS. The body must carry the project id set through setIdentity and the payload's store id,
 * and must leave out the provider field.
 */
package adsmanager.core.adquality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adsmanager.core.configuration.AdQualityConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.RecordingServer;

@RunWith(RobolectricTestRunner.class)
public class AdQualityReporterTest {
    @Test
    public void qualityEventWithACreativeIsPostedToTheHttpsReportServer() throws Exception {
        RecordingServer server = RecordingServer.https().route("/report", 204, "");
        AdQualityReporter reporter = new AdQualityReporter();
        reporter.setIdentity("tennis", "production");
        // The config switches reporting on and points the report URL at the recording server's
        // HTTPS route, so the post can be observed.
        reporter.onConfigurationChanged(new AdQualityConfig(true, true, true, true, false, true, true, true, 1.0, false, false,
                java.util.List.of(), java.util.List.of(), true, true, true, true, true, server.url() + "/report", 5.0, "", Map.of()));
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("creative_id", "cr-9");
        payload.put("app_store_id_0", "com.example.puzzle");
        payload.put("provider", "AppLovin");
        reporter.report("ads:quality", payload);
        // The report goes out asynchronously, so the test polls up to 100 times at 50 ms, about
        // five seconds, before it reads the first request.
        for (int i = 0; i < 100 && server.requests("/report").isEmpty(); i++) Thread.sleep(50);
        String body = server.requests("/report").get(0).body;
        assertTrue(body, body.contains("\"project_id\":\"tennis\"") && body.contains("\"app_store_id_0\":\"com.example.puzzle\""));
        // The payload holds provider, but the body must not, so the reporter drops that key before
        // sending.
        assertTrue(body, !body.contains("provider"));
        server.stop();
    }
}
