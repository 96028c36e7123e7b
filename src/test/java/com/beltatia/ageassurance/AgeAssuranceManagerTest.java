/*
 * Drives the age assurance manager and its static bridge against a recording server for config and
 * geolocation, with the Play Age Signals result and the Play Store package set per test. A request
 * asks Play when the location is in a configured region or no config is available, and the tests
 * check the callbacks, the kept status, the analytics events and whether the advertising id is
 * swapped. The server URL, the signals result, the id swapper and the analytics instance are
 * static, so reset restores them after each test.
 */
package com.beltatia.ageassurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;

import com.beltatia.platform.services.analytics.AnalyticsListener;
import com.beltatia.platform_unity.ageassurance.AgeAssuranceUnityBridge;
import com.beltatia.platform_unity.ageassurance.IAgeAssuranceCallback;
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsResult;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.RecordingServer;

@RunWith(RobolectricTestRunner.class)
public class AgeAssuranceManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordingServer server = new RecordingServer();
    private final List<String> events = new ArrayList<>();
    private final List<Map<String, String>> eventParams = new ArrayList<>();
    /**
     * The manager reports analytics through this lambda, so events and eventParams line up by
     * index.
     */
    private final AgeAssuranceManager manager = new AgeAssuranceManager("tennis", PlatformEnvironment.PRODUCTION,
            (name, params) -> {
                events.add(name);
                eventParams.add(params);
            });

    @Before
    public void servers() {
        AgeAssuranceServer.setUrl(server.url());
        // The config enables the check for one region with a child age limit of 18, and the
        // default location is inside that region.
        server.route("/v1/config", 200, "{\"enabled\":true,\"regions\":[\"US-TX\"],\"childAgeLimit\":18}");
        where("US", "US-TX");
    }

    @After
    public void reset() {
        server.stop();
        AgeAssuranceServer.setUrl(null);
        AgeSignalsManagerFactory.accountSignals = new AgeSignalsResult(null, null, null);
        AdIdSwapperKt.defaultAdIdSwapper.setIdentifierSwapEnabled(false);
        AnalyticsWrapper.instance = null;
    }

    private void where(String country, String region) {
        server.route("/v1/geolocation", 200, "{\"countryCode\":\"" + country + "\",\"regionCode\":\"" + region + "\"}");
    }

    /**
     * Installing the Play Store package makes Play reachable; the three values are the account's
     * status and age bounds, any of which may be null.
     */
    private void playAccount(Integer status, Integer lower, Integer upper) {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(playStore);
        AgeSignalsManagerFactory.accountSignals = new AgeSignalsResult(status, lower, upper);
    }

    /** What the game's callbacks receive, as "success lower upper status" or "failure error retryable". */
    private String request() throws Exception {
        // Either callback completes the future; waiting at most 10 s keeps a missing callback from
        // hanging the test.
        CompletableFuture<String> result = new CompletableFuture<>();
        manager.requestAgeSignals(app, (lower, upper, status) -> {
            result.complete("success " + lower + " " + upper + " " + status);
            return Unit.INSTANCE;
        }, (error, retryable) -> {
            result.complete("failure " + error + " " + retryable);
            return Unit.INSTANCE;
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void theBridgeReportsTheSignalsToTheGameAndItsEventsReachThePlatformAnalytics() throws Exception {
        // The bridge's events go through the platform analytics wrapper, so a listener there
        // collects them into the same lists.
        AnalyticsWrapper.Init(Robolectric.buildActivity(Activity.class).create().get(), false);
        AnalyticsWrapper.instance.addListener(new AnalyticsListener() {
            @Override
            public void onEventPosted(String name, Map<String, String> parameters, boolean once) {
                events.add(name);
                eventParams.add(parameters);
            }
        });
        BlockingQueue<String> game = new LinkedBlockingQueue<>();
        IAgeAssuranceCallback callback = new IAgeAssuranceCallback() {
            @Override
            public void OnRequestAgeSignalsFailure(int errorCode, String description) {
                game.add("failure " + errorCode + " " + description);
            }

            @Override
            public void OnRequestAgeSignalsSuccess(int ageLower, int ageUpper, int status) {
                game.add("success " + ageLower + " " + ageUpper + " " + status);
            }
        };
        // An unknown environment name makes initialize return false, and verification stays
        // unavailable.
        assertFalse(AgeAssuranceUnityBridge.initialize("tennis", "arcade"));
        assertFalse(AgeAssuranceUnityBridge.isAgeVerificationAvailable());
        assertTrue(AgeAssuranceUnityBridge.initialize("tennis", "production"));
        AgeAssuranceUnityBridge.setPlayerId("p-1");
        // Before any request the bridge reports status -1.
        assertEquals(-1, AgeAssuranceUnityBridge.getVerificationStatus());

        AgeAssuranceUnityBridge.requestAgeSignals(app, callback);
        // Without the Play Store package the request fails with code -2 and a description.
        assertEquals("failure -2 No Play Store app is found on the device.", game.poll(10, TimeUnit.SECONDS));
        playAccount(1, 13, 15);
        AgeAssuranceUnityBridge.requestAgeSignals(app, callback);
        // Status 1 with bounds 13 and 15 resolves as supervised.
        assertEquals("success 13 15 1", game.poll(10, TimeUnit.SECONDS));
        assertEquals(AgeVerificationStatus.SUPERVISED.getValue(), AgeAssuranceUnityBridge.getVerificationStatus());
        assertEquals(ResolutionStatus.RESOLVED.getValue(), AgeAssuranceUnityBridge.getResolutionStatus());
        assertEquals(13, AgeAssuranceUnityBridge.getAgeLower());
        assertEquals(15, AgeAssuranceUnityBridge.getAgeUpper());
        assertTrue(AgeAssuranceUnityBridge.isChild());
        assertTrue(AgeAssuranceUnityBridge.isAgeVerificationAvailable());
        AgeAssuranceUnityBridge.openSettings(app);
        assertEquals("com.android.vending", shadowOf(app).getNextStartedActivity().getPackage());
        // The config request carries the client id and the player id set earlier.
        assertEquals("clientId=tennis&playerId=p-1", server.requests("/v1/config").get(0).query);
        // Each request logs requested and then failed or resolved; opening settings logs its own
        // event.
        assertEquals(List.of("age_assurance_requested", "age_assurance_failed", "age_assurance_requested",
                "age_assurance_resolved", "age_assurance_settings_opened"), events);
        assertEquals("-2", eventParams.get(1).get("code"));
        assertEquals("SUPERVISED", eventParams.get(3).get("status"));
        assertEquals("production", eventParams.get(3).get("environment"));
    }

    @Test
    public void playErrorsFailWithTheirCodeAndKeepWhatWasKnown() throws Exception {
        // A missing Play Store is a retryable failure, and the resolution is marked failed with no
        // status.
        assertEquals("failure PLAY_STORE_NOT_FOUND true", request());
        assertEquals(ResolutionStatus.FAILED, manager.getResolutionStatus());
        assertNull(manager.getVerificationStatus());
        assertEquals("-2", eventParams.get(1).get("code"));

        playAccount(0, 18, null);
        // Status 0 with a lower bound of 18 and no upper bound is verified and not a child.
        assertEquals("success 18 null VERIFIED", request());
        assertFalse(manager.isChild());
        shadowOf(app.getPackageManager()).removePackage("com.android.vending");
        assertEquals("failure PLAY_STORE_NOT_FOUND true", request());
        // A later failure keeps the age already known.
        assertEquals(Integer.valueOf(18), manager.getAgeLower());
        // A verified adult leaves the advertising id unswapped, so the interceptor returns null.
        assertNull(AdIdSwapperKt.interceptGetId());
    }

    @Test
    public void outsideTheConfiguredRegionsPlayIsNotAskedAndWithoutConfigurationItIs() throws Exception {
        where("BR", "BR-SP");
        server.route("/v1/config", 503, "");
        // Outside the configured region but with config failing, Play is still asked, so the
        // missing package fails the request.
        assertEquals("failure PLAY_STORE_NOT_FOUND true", request());

        server.route("/v1/config", 200, "{\"enabled\":true,\"regions\":[\"US-TX\"],\"childAgeLimit\":18}");
        // With config available, a location outside the region answers unknown without asking Play
        // and logs not required.
        assertEquals("success null null UNKNOWN", request());
        assertEquals("age_assurance_not_required", events.get(3));
        server.route("/v1/config", 503, "");
        // A 503 after one successful config fetch still answers unknown.
        assertEquals("success null null UNKNOWN", request());
        // A country without regions: the geo server answers null, and the event names the country.
        server.route("/v1/geolocation", 200, "{\"countryCode\":\"BR\",\"regionCode\":null}");
        assertEquals("success null null UNKNOWN", request());
        assertEquals("BR", eventParams.get(eventParams.size() - 1).get("region"));

        // Only known environment names parse; arcade throws.
        assertThrows(IllegalArgumentException.class, () -> PlatformEnvironment.fromValue("arcade"));
    }

    @Test
    public void childOrUnknownAgeSwapsTheAdvertisingIdWhileTheBypassReadsTheRealOne() throws Exception {
        // The real info holds an id with limit-ad-tracking off.
        AdvertisingIdClient.Info real = new AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", false);
        playAccount(1, 0, 12);
        request();
        // A child result makes the interceptor return the replacement id and turn
        // limit-ad-tracking on.
        assertEquals("00000000-0000-0000-0000-000000000000", AdIdSwapperKt.interceptGetId());
        assertEquals(Boolean.TRUE, AdIdSwapperKt.interceptIsLimitAdTrackingEnabled());
        // The bypass reads the real info's values despite the swap.
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", AdIdSwapperKt.getOriginalId(real));
        assertFalse(AdIdSwapperKt.getOriginalIsLimitAdTrackingEnabled(real));

        playAccount(null, null, null);
        request();
        // An all-unknown Play result also swaps the id.
        assertEquals("00000000-0000-0000-0000-000000000000", AdIdSwapperKt.interceptGetId());

        where("BR", "BR-SP");
        request();
        // Outside the configured region the swap is off, and both interceptors return null.
        assertNull(AdIdSwapperKt.interceptGetId());
        assertNull(AdIdSwapperKt.interceptIsLimitAdTrackingEnabled());
    }
}
