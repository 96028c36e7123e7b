/*
 * Checks the HTTP transport's result for a busy or unreachable collector, and the spool's round
 * trip, size limit and handling of a corrupt file.
 */
package adsmanager.core.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.RecordingServer;

@RunWith(RobolectricTestRunner.class)
public class TelemetryExportTest {
    @Test
    public void busyOrUnreachableCollectorIsWorthARetry() {
        RecordingServer collector = new RecordingServer().route("/v1/logs", 503, "");
        OtlpHttpTransport transport = new OtlpHttpTransport();
        // A 503 reply is classed as retryable.
        assertEquals(TelemetryExportResult.Retryable.INSTANCE, transport.postLogs(collector.url(), "{}"));
        // Stopping the server leaves its URL unreachable for the next post.
        collector.stop();
        // An unreachable collector is worth a retry.
        assertEquals(TelemetryExportResult.Retryable.INSTANCE, transport.postMetrics(collector.url(), "{}"));
    }

    @Test
    public void spoolKeepsOneWindowAcrossLaunchesWithinItsSize() throws Exception {
        File dir = Files.createTempDirectory("spool").toFile();
        // Counter and histogram keys join a metric name and its attributes with a bar; the
        // histogram records one value of 700.
        TelemetrySnapshot window = new TelemetrySnapshot(3, 100L, 200L, Map.of("wildlife.ads.sdk.error|error_code=X", 2L),
                Map.of("wildlife.ads.sdk.init.duration_ms|config_source=remote", TelemetryHistogram.Companion.getEMPTY().record(700L)));
        assertTrue(new TelemetrySpool(dir, TelemetrySpool.MAX_BYTES).write(window));
        // A new spool instance on the same directory reads back an equal snapshot, so the window
        // survives a restart.
        assertEquals(window, new TelemetrySpool(dir, TelemetrySpool.MAX_BYTES).read());
        // Too big for the limit: refused, and the earlier window stays.
        assertFalse(new TelemetrySpool(dir, 10).write(window));
        assertEquals(window, new TelemetrySpool(dir, TelemetrySpool.MAX_BYTES).read());
        // A corrupt file reads as nothing and is removed.
        Files.writeString(new File(dir, TelemetrySpool.FILE_NAME).toPath(), "{not json");
        assertNull(new TelemetrySpool(dir, TelemetrySpool.MAX_BYTES).read());
        assertFalse(new File(dir, TelemetrySpool.FILE_NAME).exists());
    }
}
