/*
 * Checks two timing helpers without a real scheduler. ImpressionTrigger arms a display deadline
 * through an injected scheduler and lets an impression be claimed once until reset.
 * HybridRetryPolicy maps an attempt number and a flag to a cooldown: a fixed delay inside the
 * immediate window, then exponential growth up to a cap.
 */
package adsmanager.core.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adsmanager.core.configuration.ImpressionTriggerConfig;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import kotlinx.serialization.json.Json;

import org.junit.Test;

public class AdTimingRulesTest {
    @Test
    public void impressionsAreClaimedOnceAndTheDisplayDeadlineIsReplaced() {
        // The scheduler lambda stores the deadline blocks without running them, and its cancel
        // handle logs each cancellation.
        List<Runnable> scheduled = new ArrayList<>();
        List<String> cancelled = new ArrayList<>();
        ImpressionTriggerConfig config = Json.Default.decodeFromString(ImpressionTriggerConfig.Companion.serializer(),
                "{\"useRevenueCallback\":true,\"displayFallbackEnabled\":true}");
        ImpressionTrigger trigger = new ImpressionTrigger(config, (delayMs, block) -> {
            scheduled.add(block::invoke);
            return () -> cancelled.add("deadline");
        });
        List<String> timeouts = new ArrayList<>();
        trigger.armDeadline(() -> { timeouts.add("display"); return Unit.INSTANCE; });
        trigger.armDeadline(() -> { timeouts.add("display"); return Unit.INSTANCE; });
        // Arming a second deadline cancels the first one.
        assertEquals(List.of("deadline"), cancelled);
        assertTrue(trigger.claim());
        // An impression can be claimed once; the second claim fails.
        assertFalse(trigger.claim());
        // The successful claim also cancelled the pending deadline, making two cancellations.
        assertEquals(2, cancelled.size());
        trigger.reset();
        // reset allows a new claim.
        assertTrue(trigger.claim());
    }

    @Test
    public void retriesWaitTheFixedDelayThenBackOffToTheCap() {
        adsmanager.core.configuration.CacheConfig config = Json.Default.decodeFromString(adsmanager.core.configuration.CacheConfig.Companion.serializer(),
                "{\"hybridImmediateRetryWindow\":2,\"hybridFixedRetryDelayMs\":100,\"hybridRetryBaseDelayMs\":500,\"hybridRetryMaxDelayMs\":1500,\"hybridNetworkErrorSkipsFixedDelay\":true}");
        HybridRetryPolicy policy = new HybridRetryPolicy(config);
        // Attempt 1 is inside the 2-attempt window, so it waits the fixed 100 ms.
        assertEquals(100, policy.nextCooldownMs(1, false));
        // With the flag set, the fixed delay is skipped, as hybridNetworkErrorSkipsFixedDelay
        // allows.
        assertEquals(0, policy.nextCooldownMs(2, true));
        // Past the window the cooldown starts at the 500 ms base.
        assertEquals(500, policy.nextCooldownMs(3, false));
        // It doubles to 1000 ms.
        assertEquals(1000, policy.nextCooldownMs(4, false));
        // Doubling again would give 2000 ms, which is held at the 1500 ms cap.
        assertEquals(1500, policy.nextCooldownMs(5, false));
    }
}
