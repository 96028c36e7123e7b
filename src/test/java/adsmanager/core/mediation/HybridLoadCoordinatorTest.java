/*
 * Checks that HybridLoadCoordinator fills its units one at a time in list order. A unit that fails
 * keeps later units waiting until it succeeds on a timed retry. Once every unit is ready, further
 * triggers cause no loads. The test plays the cache controller through AdUnitLoader.Callbacks, and
 * performLoad logs each load as "unit trigger retryCount". Time advances only by idling the main
 * looper, which also carries the coroutine scope.
 */
package adsmanager.core.mediation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import adsmanager.core.configuration.AdUnitConfig;
import adsmanager.core.configuration.CacheConfig;
import adsmanager.core.configuration.WildAdUnitConfig;
import adsmanager.core.internal.LoadEventListener;
import adsmanager.core.internal.LoadTrigger;
import adsmanager.core.internal.SystemClock;
import adsmanager.core.mediation.headless.HeadlessInterstitialAdapter;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.serialization.json.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HybridLoadCoordinatorTest {
    /**
     * One entry per performLoad call, in call order; the assertions compare the whole schedule.
     */
    private final List<String> loads = new ArrayList<>();
    /**
     * Only b has a count. Each load decrements it, so b fails at 2 and 1 and succeeds at 0, while
     * a and c default to 0 and succeed at once.
     */
    private final Map<String, Integer> failuresLeft = new HashMap<>(Map.of("b", 2));
    /**
     * Uses the main dispatcher, so coroutine work runs only when the test idles the main looper.
     */
    private final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain());

    private IWildFullScreenAd unit(String id) {
        WildAdUnitConfig config = Json.Default.decodeFromString(WildAdUnitConfig.Companion.serializer(),
                "{\"adUnitId\":\"" + id + "\",\"adType\":\"interstitial\"}");
        return new HeadlessInterstitialAdapter(new AdUnitConfig(id, true, true, false, false), config, scope);
    }

    /** The cache controller's side: each load reports its unit, trigger and retry count; unit b fails twice. */
    private final AdUnitLoader.Callbacks controller = new AdUnitLoader.Callbacks() {
        // No gate is active: not stopped, nothing on screen, no memory pressure and no cache limit
        // (null), so every load the coordinator wants reaches performLoad.
        public boolean isControllerStopped() { return false; }
        public boolean isAnyAdOnScreen() { return false; }
        public boolean isMemoryLimited() { return false; }
        public Integer cachedAdsLimit() { return null; }
        public int cachedAdsCount() { return 0; }
        public long cacheLimitRecheckIntervalMs() { return 30_000L; }
        // The continuation comes from Kotlin's suspend signature; returning a value directly
        // completes the load without suspending.
        public Object performLoad(IWildFullScreenAd ad, LoadTrigger trigger, int retryCount, int floorRetryCount,
                                  int unitAttemptSeq, long backoffDelayMs, boolean loadOnClose, long chainStartedAtMs,
                                  Continuation<? super LoadOutcome> continuation) {
            String id = ad.getAdUnitConfig().getAdUnitId();
            loads.add(id + " " + trigger.getValue() + " " + retryCount);
            // The map may go negative after a success; any value at or below zero still means
            // success.
            int left = failuresLeft.getOrDefault(id, 0);
            failuresLeft.put(id, left - 1);
            // A successful load leaves the unit's ad ready, as the mediation's own load does.
            if (left <= 0) ((HeadlessInterstitialAdapter) ad).setLoaded$core_release(true);
            // The first flag and the "no_fill" reason are set only when left is above zero, that
            // is, on a failing load.
            return new LoadOutcome(left > 0, false, false, null, null, left > 0 ? "no_fill" : null, false);
        }
        public void onUnitLoadCompleted(AdUnitLoader loader, boolean success) { }
        public void onRetryDue(AdUnitLoader loader) { }
        public void reportCacheLimitSkip(String adUnitId, int retryCount) { }
        public void reportMemorySkip(String adUnitId, int retryCount) { }
    };

    /**
     * Advances the main looper's clock by ms and runs every task due by then; idle(0) runs only
     * what is already due.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void unitsFillOneAtATimeAndAFailedUnitRetriesAfterItsCooldown() {
        // A serialInitialLoadCount of -1 and the three hybrid retry settings set up the schedule
        // traced below: retries at 1 000 ms and then 4 000 ms after that.
        CacheConfig config = Json.Default.decodeFromString(CacheConfig.Companion.serializer(),
                "{\"serialInitialLoadCount\":-1,\"hybridImmediateRetryWindow\":1,\"hybridFixedRetryDelayMs\":1000,\"hybridRetryBaseDelayMs\":4000}");
        HybridLoadCoordinator coordinator = new HybridLoadCoordinator(List.of(unit("a"), unit("b"), unit("c")), config,
                new MediationLoadCapabilities(), scope, controller, LoadEventListener.NONE, SystemClock.INSTANCE);
        coordinator.onTrigger(LoadTrigger.INITIALIZATION);
        idle(0);
        // a succeeds and b fails, and c is not tried while b is waiting, so the fill stays one at
        // a time.
        assertEquals("no second ramp load while b waits to retry", List.of("a phased_initial 0", "b phased_initial 0"), loads);
        assertEquals(AdUnitLoadStateSnapshot.State.RETRYING, coordinator.snapshots().get(1).getState());
        // The first retry comes 1 000 ms after b's failure, matching hybridFixedRetryDelayMs, with
        // retry count 1.
        idle(1_000);
        assertEquals("b retry_after_failure 1", loads.get(2));
        // After that second failure the next retry is not due 3 999 ms later, and arrives at
        // exactly 4 000 ms, matching hybridRetryBaseDelayMs.
        idle(3_999);
        assertEquals(3, loads.size());
        idle(1);
        // b's third attempt succeeds, and only then does c get its first load.
        assertEquals(List.of("a phased_initial 0", "b phased_initial 0", "b retry_after_failure 1",
                "b retry_after_failure 2", "c phased_initial 0"), loads);
        for (AdUnitLoadStateSnapshot snapshot : coordinator.snapshots()) {
            assertEquals(AdUnitLoadStateSnapshot.State.READY, snapshot.getState());
        }
        // A new trigger after every unit is READY must not start any load.
        coordinator.onTrigger(LoadTrigger.APP_FOREGROUND);
        idle(0);
        assertEquals("ready units are not loaded again", 5, loads.size());
    }
}
