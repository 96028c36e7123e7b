/*
 * Checks how ChasmSender reports outcomes against a local RecordingServer. A 400 still counts as
 * success, a 500 as failure, and requests that cannot be made get negative codes.
 */
package com.beltatia.platform.services.analytics.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beltatia.platform.services.analytics.Environment;
import com.beltatia.platform.services.analytics.topaz.AnalyticsRequestInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.RecordingServer;

@RunWith(RobolectricTestRunner.class)
public class ChasmSenderTest {
    @Test
    public void onlyServerErrorsAndFailedRequestsAreFailuresWithTheirCodes() {
        RecordingServer server = new RecordingServer().route("/rejected/", 400, "").route("/down/", 500, "");
        ChasmSender sender = new ChasmSender("key", Environment.TEST);
        // The test URL is a format string whose %s is left for the sender to fill. "/rejected/" is
        // routed to answer 400.
        sender.setTestUrl(server.url() + "/rejected/%s");
        AnalyticsRequestInfo info = sender.send("install", "{\"events\":[]}");
        assertTrue(info.getSuccess());
        assertEquals(400, info.getResponseCode());
        sender.setTestUrl(server.url() + "/down/%s");
        info = sender.send("install", "{\"events\":[]}");
        assertFalse(info.getSuccess());
        assertEquals(500, info.getResponseCode());

        // A URL without a scheme cannot be requested and is expected to report -2.
        sender.setTestUrl("no-scheme/%s");
        assertEquals(-2, sender.send("install", "{}").getResponseCode());
        // Once the server is stopped the connection fails, which is expected to report -3 and
        // success false.
        server.stop();
        sender.setTestUrl(server.url() + "/down/%s");
        info = sender.send("install", "{}");
        assertFalse(info.getSuccess());
        assertEquals(-3, info.getResponseCode());
    }
}
