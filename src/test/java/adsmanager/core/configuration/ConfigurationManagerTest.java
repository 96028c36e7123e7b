/*
 * Tests ConfigurationManager against the recording server. It covers the query a fetch sends, the
 * copy kept on disk for a later run, and which ConfigError each failure raises. Each manager gets
 * a proxy platform wrapper and is initialised by blocking on its suspend initialize. Fetches block
 * on fetchConfig the same way, so an error it throws reaches the test as an exception.
 */
package adsmanager.core.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import adsmanager.core.api.IPlatformWrapper;
import adsmanager.core.api.LogLevel;
import adsmanager.core.api.WildAdsMetadata;
import adsmanager.core.telemetry.NoOpAdsTelemetry;

import android.app.Application;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.RecordingServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordingServer server = new RecordingServer();

    @After
    public void stop() {
        server.stop();
    }

    /** The manager on the configuration API route of the recording server, for project "tennis" and one player. */
    private ConfigurationManager manager() throws InterruptedException {
        // The proxy answers getFirstInstallId with fiu-1, any int-returning method with 3 (hence
        // session_count=3), and everything else with null.
        IPlatformWrapper platform = (IPlatformWrapper) Proxy.newProxyInstance(IPlatformWrapper.class.getClassLoader(),
                new Class<?>[]{IPlatformWrapper.class}, (proxy, method, args) ->
                        method.getName().equals("getFirstInstallId") ? "fiu-1" : method.getReturnType() == int.class ? (Object) 3 : null);
        ConfigurationManager manager = new ConfigurationManager(app, platform, NoOpAdsTelemetry.INSTANCE);
        // Points the manager at the recording server's route, so every fetch in these tests lands
        // there.
        manager.setBaseURL$core_release(server.url() + "/v1/configurations");
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) ->
                manager.initialize("tennis", "production", "3f1c1f4e-0c5a-4d1b-9d8e-2f6b5d4a7c10", Collections.emptyList(), c));
        return manager;
    }

    private static Object fetch(ConfigurationManager manager) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> manager.fetchConfig(WildAdsConfig.class, c));
    }

    @Test
    public void theConfigIsFetchedForThePlayerAndKeptOnDiskForTheNextRun() throws Exception {
        // The body has an unknown key, future, and the fetch still succeeds, so unknown fields are
        // ignored.
        server.route("/v1/configurations", 200, "{\"configurations\":{\"ads-sdk\":{\"mediation\":\"MAX\",\"logLevel\":\"DEBUG\",\"future\":1}}}");
        ConfigurationManager manager = manager();
        manager.setConfigParams(Map.of("attribution_source", "store ad"));
        WildAdsMetadata metadata = new WildAdsMetadata();
        metadata.setPlayerFunnelStep("shop&pay=1");
        manager.setMetadata(metadata);
        WildAdsConfig config = (WildAdsConfig) fetch(manager);
        assertSame(MediationId.MAX, config.getMediation());
        assertSame(LogLevel.DEBUG, config.getLogLevel());
        String query = server.requests("/v1/configurations").get(0).query;
        // The parameters from setConfigParams come first, before project, and the space in "store
        // ad" is encoded as +.
        assertTrue(query, query.startsWith("attribution_source=store+ad&project=tennis&"));
        // The funnel step "shop&pay=1" is sent as shop%26pay%3D1, so its & and = cannot split the
        // query.
        assertTrue(query, query.contains("player_id=3f1c1f4e-0c5a-4d1b-9d8e-2f6b5d4a7c10") && query.contains("configuration_scopes=ads-sdk")
                && query.contains("fiu=fiu-1") && query.contains("session_count=3")
                && query.contains("user_metadata_player_funnel_step=shop%26pay%3D1"));

        // The next run, offline, starts on the copy on disk.
        server.route("/v1/configurations", 503, "");
        // A second manager on the same application stands in for the next run and reads the copy
        // the first fetch stored.
        ConfigurationManager nextRun = manager();
        WildAdsConfig cached = (WildAdsConfig) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) ->
                nextRun.getCachedConfig(WildAdsConfig.class, c));
        // The cached config equals the one fetched, so the stored copy round-trips through
        // decoding.
        assertEquals(config, cached);
        try {
            fetch(nextRun);
            throw new AssertionError("no error");
        } catch (Exception e) {
            // A 503 is a NetworkError, even though a cached copy exists.
            assertTrue(e instanceof ConfigError.NetworkError);
        }
    }

    @Test
    public void aMissingScopeIsNotFoundAndABrokenConfigADecodingError() throws Exception {
        // A 404 whose message is ConfigurationScopeDoesNotExist maps to NotFound.
        server.route("/v1/configurations", 404, "{\"message\":\"ConfigurationScopeDoesNotExist\"}");
        ConfigurationManager manager = manager();
        try {
            fetch(manager);
            throw new AssertionError("no error");
        } catch (Exception e) {
            assertTrue(e instanceof ConfigError.NotFound);
        }
        // A mediation value the decoder does not know turns the whole config into a DecodingError.
        server.route("/v1/configurations", 200, "{\"configurations\":{\"ads-sdk\":{\"mediation\":\"NOBODY\"}}}");
        try {
            fetch(manager);
            throw new AssertionError("no error");
        } catch (Exception e) {
            assertTrue(e instanceof ConfigError.DecodingError);
        }
        // Neither failed fetch stored anything, so this manager has no cached config.
        assertNull(BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> manager.getCachedConfig(WildAdsConfig.class, c)));
    }
}
