/*
 * Tests ApsController and ApsBidRunner. A controller built as the SDK builds it initializes from
 * JSON config, records its state and configured slots in session analytics, and runs pre-bids only
 * for formats with a slot. Consent, mediation binding and the enabled flag each stop
 * initialization with their own state. The last test shows that a bid ends only once, whether it
 * ends by a throw or by the timeout. Every test collects results as [bid, outcome] pairs in the
 * shared list.
 */
package adsmanager.core.mediation.aps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import adsmanager.core.api.AdType;
import adsmanager.core.configuration.MediationId;
import adsmanager.core.configuration.WildAdsConfig;
import adsmanager.core.internal.SystemClock;
import adsmanager.core.mediation.max.MaxApsAttach;
import adsmanager.core.telemetry.NoOpAdsTelemetry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlinx.serialization.json.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApsControllerTest {
    /**
     * Configures interstitial, banner and leaderboard slots only, so a rewarded pre-bid has no
     * slot.
     */
    private static final String SLOTS = "{\"enabled\":true,\"appKey\":\"key\",\"interstitialSlotUuid\":\"slot-i\",\"bannerSlotUuid\":\"slot-b\",\"leaderSlotUuid\":\"slot-l\"}";
    /**
     * Each callback adds one [bid, outcome] pair, in delivery order; the tests index into it by
     * call order.
     */
    private final List<Object[]> results = new ArrayList<>();

    /**
     * Wraps the given JSON as the apsConfig field of a full WildAdsConfig.
     */
    private static WildAdsConfig config(String aps) {
        return Json.Default.decodeFromString(WildAdsConfig.Companion.serializer(), "{\"apsConfig\":" + aps + "}");
    }

    /** The controller as the SDK builds it: loader and MAX binding found through META-INF/services. */
    private static ApsController controller(boolean consent) {
        // Bindings are loaded with the interface's own class loader. Consent is a fixed value per
        // controller, and errors are ignored.
        return new ApsController(RuntimeEnvironment.getApplication(), ApsSupport.INSTANCE::createLoader,
                CollectionsKt.toList(ServiceLoader.load(IApsMediationBinding.class, IApsMediationBinding.class.getClassLoader())),
                () -> consent, NoOpAdsTelemetry.INSTANCE, error -> Unit.INSTANCE);
    }

    /**
     * The callback adds its pair to results. The tests read results straight after each call
     * without idling a looper, so in this setup each bid is delivered during preBid.
     */
    private void preBid(ApsController aps, AdType type, boolean leaderboard) {
        aps.preBid(type, leaderboard, ApsBidRunner.INSTANCE.getDeliverOnCallbackThread(), (bid, outcome) -> {
            results.add(new Object[]{bid, outcome});
            return Unit.INSTANCE;
        });
    }

    @Test
    public void aPreBidComesFromTheInstalledModuleForTheFormatsSlotAndTravelsWithTheLoad() {
        ApsController aps = controller(true);
        // Needs consent granted, the MAX mediation id and an enabled config to reach the
        // "initialized" state.
        aps.initialize(config(SLOTS), MediationId.MAX);
        assertEquals("initialized", aps.getSessionAnalyticsParams().get("aps_state"));
        // Lists the slots in the order banner, leader, interstitial, whatever order they were
        // configured in.
        assertEquals("banner,leader,interstitial", aps.getSessionAnalyticsParams().get("aps_slots_configured"));

        preBid(aps, AdType.INTERSTITIAL, false);
        // A BANNER request with the leaderboard flag set uses the leader slot and the LEADERBOARD
        // format.
        preBid(aps, AdType.BANNER, true);
        preBid(aps, AdType.REWARDED, false);
        ApsBid interstitial = (ApsBid) results.get(0)[0];
        assertTrue(interstitial.isSuccess());
        assertEquals("slot-i", interstitial.getSlotUuid());
        assertSame(ApsBidResult.RESPONSE, ((ApsBidOutcome) results.get(0)[1]).getResult());
        // Results are read by position: 0 is the interstitial, 1 the leaderboard and 2 the
        // rewarded request.
        assertSame(ApsFormat.LEADERBOARD, ((ApsBid) results.get(1)[0]).getFormat());
        // No rewarded slot is configured, so that bid is not attempted.
        assertNull(results.get(2)[0]);
        assertSame(ApsBidOutcome.Companion.getNOT_ATTEMPTED(), results.get(2)[1]);

        Map<String, Object> extras = new HashMap<>();
        // apply hands each extra to the key/value sink, so the bid's response can be attached to
        // the ad load.
        MaxApsAttach.INSTANCE.apply(interstitial, (key, value) -> {
            extras.put(key, value);
            return Unit.INSTANCE;
        });
        assertEquals(interstitial.getResponse(), extras.get("amazon_ad_response"));
    }

    @Test
    public void eachGateRecordsItsStateAndStopsTheBids() {
        // The three controllers each fail a different gate: consent refused, a mediation id with
        // no installed binding, and a disabled config.
        ApsController denied = controller(false);
        denied.initialize(config(SLOTS), MediationId.MAX);
        ApsController otherMediation = controller(true);
        otherMediation.initialize(config(SLOTS), MediationId.HEADLESS);
        ApsController disabled = controller(true);
        disabled.initialize(config("{\"enabled\":false,\"interstitialSlotUuid\":\"slot-i\"}"), MediationId.MAX);

        assertEquals("consent_denied", denied.getSessionAnalyticsParams().get("aps_state"));
        // Consent is granted here, so the state shows the binding lookup for the HEADLESS id
        // failed.
        assertEquals("binding_missing", otherMediation.getSessionAnalyticsParams().get("aps_state"));
        assertEquals("disabled", disabled.getSessionAnalyticsParams().get("aps_state"));
        preBid(denied, AdType.INTERSTITIAL, false);
        preBid(disabled, AdType.INTERSTITIAL, false);
        // A denied controller still answers a pre-bid, with the NOT_ATTEMPTED outcome.
        assertSame(ApsBidOutcome.Companion.getNOT_ATTEMPTED(), results.get(0)[1]);
        // A disabled config gives no outcome at all.
        assertNull(results.get(1)[1]);
    }

    @Test
    public void aBidEndsOnceWhicheverComesFirst() {
        // One interstitial request is shared by both loaders.
        ApsBidRequest request = new ApsBidRequest(AdType.INTERSTITIAL, "slot-i", 0, 0, false, ApsNetwork.MAX);
        List<Runnable> timeouts = new ArrayList<>();
        // This loader never calls back, so only the timeout can end its bid.
        IApsBidLoader silent = new IApsBidLoader() {
            public void initialize(android.content.Context context, adsmanager.core.configuration.ApsConfig apsConfig) {
            }

            public void loadBid(ApsBidRequest apsBidRequest, kotlin.jvm.functions.Function1<? super ApsBid, Unit> callback) {
            }
        };
        // This loader throws inside loadBid, so its bid ends before any timeout runs.
        IApsBidLoader throwing = new IApsBidLoader() {
            public void initialize(android.content.Context context, adsmanager.core.configuration.ApsConfig apsConfig) {
            }

            public void loadBid(ApsBidRequest apsBidRequest, kotlin.jvm.functions.Function1<? super ApsBid, Unit> callback) {
                throw new IllegalStateException("sdk");
            }
        };
        for (IApsBidLoader loader : List.of(silent, throwing)) {
            // Each run gets a 5 ms timeout, but the scheduler lambda only stores the action, so
            // timeouts fire only when the test runs them.
            ApsBidRunner.INSTANCE.run(loader, request, ApsBidRunner.INSTANCE.getDeliverOnCallbackThread(), 5L,
                    (ms, action) -> {
                        timeouts.add(action::invoke);
                        return Unit.INSTANCE;
                    }, SystemClock.INSTANCE, (bid, outcome) -> {
                        results.add(new Object[]{bid, outcome});
                        return Unit.INSTANCE;
                    });
        }
        // Runs both stored timeouts: the silent bid's timeout ends it, and the throwing bid's
        // timeout must not add a second result.
        timeouts.forEach(Runnable::run);

        // Two results for two bids: the throw ended one bid and the timeout ended the other, with
        // no duplicate.
        assertEquals(2, results.size());
        // The throw is reported at once, before any timeout runs, so it comes first.
        assertSame(ApsBidResult.SDK_THREW, ((ApsBidOutcome) results.get(0)[1]).getResult());
        assertSame(ApsBidResult.STALLED, ((ApsBidOutcome) results.get(1)[1]).getResult());
    }
}
