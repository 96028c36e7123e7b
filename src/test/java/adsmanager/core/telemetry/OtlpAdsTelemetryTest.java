/*
 * Builds the OTLP telemetry against a local recording collector and checks what it exports:
 * counted analytics events as metrics with sanitized attributes and histogram buckets, error logs
 * sent once per code, failed flushes counted as drops, and counts spooled to disk on background
 * that the next instance sends. Coroutines run on the unconfined dispatcher and the clock is
 * fixed, so a flush completes inside runBlocking with no timing between steps.
 */
package adsmanager.core.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adsmanager.core.analytics.NoOpCrashReportContext;
import adsmanager.core.configuration.TelemetryConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.serialization.json.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.RecordingServer;

@RunWith(RobolectricTestRunner.class)
public class OtlpAdsTelemetryTest {
    /**
     * Answers 200 with an empty JSON object under /v1; a test changes the metrics answer by
     * routing that path again.
     */
    private final RecordingServer collector = new RecordingServer().route("/v1", 200, "{}");

    /** The telemetry as the SDK builds it, its coroutines run in place, on a clock that stands still. */
    private OtlpAdsTelemetry telemetry(File spoolDir, String config) {
        // The spool uses its full size limit, and the clock always returns 1000.
        OtlpAdsTelemetry telemetry = new OtlpAdsTelemetry(null, new TelemetrySpool(spoolDir, TelemetrySpool.MAX_BYTES),
                NoOpCrashReportContext.INSTANCE, new OtlpHttpTransport(), new TelemetrySampler(0.0), () -> 1_000L,
                CoroutineScopeKt.CoroutineScope(Dispatchers.getUnconfined()), Dispatchers.getUnconfined());
        // The identity is set by start before applyConfig, and the config points the exporter at
        // the recording collector with spooling on; each test splices in extra JSON fields.
        telemetry.start(new TelemetryIdentity("tennis clash", "production", "android", "1.22.0"));
        telemetry.applyConfig(Json.Default.decodeFromString(TelemetryConfig.Companion.serializer(),
                "{\"collectorUrl\":\"" + collector.url() + "\",\"spoolEnabled\":true," + config + "}"));
        return telemetry;
    }

    private static boolean flush(OtlpAdsTelemetry telemetry) throws InterruptedException {
        // Runs the suspending flush to completion on the test thread and returns whether it
        // succeeded.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> telemetry.flush$core_release(continuation));
    }

    private String lastBody(String path) {
        List<RecordingServer.Request> requests = collector.requests(path);
        // The most recent body sent to the path; throws if nothing was sent.
        return requests.get(requests.size() - 1).body;
    }

    @Test
    public void analyticsEventsAreCountedAndExportedToTheCollector() throws Exception {
        OtlpAdsTelemetry telemetry = telemetry(Files.createTempDirectory("t").toFile(), "\"eventSamplingRate\":1.0");
        // The initialization duration is exported as a histogram, and config_source as an
        // attribute.
        telemetry.countEvent("ads:initialization-success", Map.of("initialization_duration", "1200", "config_source", "remote"));
        telemetry.countEvent("ads:view-start", Map.of("placement_ad_type", "interstitial", "type", "rewarded", "provider", "Meta Audience"));
        telemetry.countEvent("ads:view-click", Map.of());

        assertTrue(flush(telemetry));
        String body = lastBody("/v1/metrics");
        assertTrue(body, body.contains("\"name\":\"wildlife.ads.sdk.init.duration_ms\""));
        assertTrue(body, body.contains("{\"key\":\"config_source\",\"value\":{\"stringValue\":\"remote\"}}"));
        // The provider is exported as ad_network, with its space turned into an underscore.
        assertTrue(body, body.contains("{\"key\":\"ad_network\",\"value\":{\"stringValue\":\"Meta_Audience\"}}"));
        // 1200 ms falls in the 1000..2500 bucket.
        assertTrue(body, body.contains("\"bucketCounts\":[\"0\",\"0\",\"0\",\"0\",\"1\",\"0\",\"0\",\"0\",\"0\"]"));
        // The game id had to be sanitized, which the collector hears as a schema mismatch.
        assertTrue(body, body.contains("{\"key\":\"game_id\",\"value\":{\"stringValue\":\"tennis_clash\"}}"));
        assertTrue(body, body.contains("{\"key\":\"reason\",\"value\":{\"stringValue\":\"SCHEMA_MISMATCH\"}}"));
        assertFalse(body, body.contains("view-click"));
        // Nothing new: nothing sent.
        assertTrue(flush(telemetry));
        assertEquals(1, collector.requests("/v1/metrics").size());
    }

    @Test
    public void errorsAreLoggedOnceAndRefusedBatchesAreCountedAsDropped() throws Exception {
        OtlpAdsTelemetry telemetry = telemetry(Files.createTempDirectory("t").toFile(), "\"detailEnabled\":true");
        telemetry.reportError(TelemetryErrorCode.INVALID_PLAYER_ID_INIT, "playerId must be a valid UUID", new IllegalArgumentException("x"));
        telemetry.reportError(TelemetryErrorCode.INVALID_PLAYER_ID_INIT, "again", null);
        // A second report with the same code sends no new log request, so errors are logged once
        // per code.
        assertEquals(1, collector.requests("/v1/logs").size());
        String log = lastBody("/v1/logs");
        assertTrue(log, log.contains("\"severityText\":\"ERROR\"") && log.contains("INVALID_PLAYER_ID_INIT"));
        // With detail enabled the log carries the exception's stack trace.
        assertTrue(log, log.contains("\"key\":\"exception.stacktrace\""));

        collector.route("/v1/metrics", 400, "");
        // A 400 reply makes the flush fail.
        assertFalse(flush(telemetry));
        collector.route("/v1/metrics", 200, "{}");
        assertTrue(flush(telemetry));
        // The next successful flush reports the refused batch through a drop count with reason
        // FLUSH_FAILED_PERMANENTLY.
        assertTrue(lastBody("/v1/metrics").contains("{\"key\":\"reason\",\"value\":{\"stringValue\":\"FLUSH_FAILED_PERMANENTLY\"}}"));
    }

    @Test
    public void countsSpooledOnBackgroundAreSentByTheNextLaunch() throws Exception {
        File spool = Files.createTempDirectory("t").toFile();
        OtlpAdsTelemetry first = telemetry(spool, "\"eventSamplingRate\":1.0");
        first.countEvent("ads:initialization-fail", Map.of("failure_reason", "no_config"));
        // Backgrounding writes the pending counts to the spool file.
        first.onBackground();
        assertTrue(new File(spool, TelemetrySpool.FILE_NAME).exists());

        // A fresh instance on the same directory reads the spool, and its first flush sends the
        // spooled counts.
        assertTrue(flush(telemetry(spool, "\"eventSamplingRate\":1.0")));
        assertTrue(lastBody("/v1/metrics").contains("{\"key\":\"failure_reason\",\"value\":{\"stringValue\":\"no_config\"}}"));
        // The file is removed once its counts are sent.
        assertFalse(new File(spool, TelemetrySpool.FILE_NAME).exists());
    }
}
