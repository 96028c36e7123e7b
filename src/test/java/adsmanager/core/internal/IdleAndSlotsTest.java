/*
 * Drives the idle-interstitial timing on Robolectric's main looper, whose clock moves only when
 * the test idles it. The first test runs IdleInterstitialController alone and records what it
 * fires. The second runs the whole manager, where an idle placement waits for an ad to be cached
 * and then shows it. The last checks that HostedBannerSlots adds, moves and removes a slot view
 * inside the activity's content view.
 */
package adsmanager.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adsmanager.core.JoinedAds;
import adsmanager.core.WildlifeAdsManager;
import adsmanager.core.api.HostedBannerFrame;
import adsmanager.core.configuration.IdlePlacement;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdleAndSlotsTest {
    /**
     * Placement names passed to the controller's fire callback, in firing order.
     */
    private final List<String> fired = new ArrayList<>();

    private static void idle(int seconds) {
        // Advances the paused main looper's clock and runs every delayed task that falls due, so
        // idle timers fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The idle controller on the main-thread runner and the monotonic clock, as the SDK builds it. */
    private IdleInterstitialController controller() {
        // The two predicates answer false and true every time. The last callback records each
        // fired placement.
        IdleInterstitialController controller = new IdleInterstitialController(ElapsedRealtimeClock.INSTANCE, MainThreadDelayedRunner.INSTANCE,
                () -> false, placement -> true, placement -> {
                    fired.add((String) placement);
                    return Unit.INSTANCE;
                });
        controller.configure(new IdlePlacement("idle_menu", 30, true));
        // The controller counts only while in the foreground, so it is switched on before the
        // tests advance time.
        controller.setInForeground(true);
        return controller;
    }

    @Test
    public void anInterstitialFiresAfterTheIdleSecondsWithoutInput() {
        IdleInterstitialController controller = controller();
        idle(29);
        assertTrue(fired.isEmpty());
        // Input at 29 s restarts the count. Without it the next 29 s would make 58 s and fire.
        controller.onUserInput();
        idle(29);
        assertTrue(fired.isEmpty());
        // 30 s have now passed since the input, which matches idleSeconds, so the placement fires.
        idle(1);
        assertEquals(List.of("idle_menu"), fired);

        // A finger held down pauses the count until it lifts.
        controller.setTouching(true);
        // While touching, 60 s pass with no second fire.
        idle(60);
        assertEquals(1, fired.size());
        controller.setTouching(false);
        // The count starts again after the finger lifts, and 30 more seconds fire the second ad.
        idle(30);
        assertEquals(2, fired.size());

        // In the background, 120 s pass without firing.
        controller.setInForeground(false);
        idle(120);
        assertEquals(2, fired.size());
    }

    @Test
    public void theManagersIdlePlacementShowsAnAdAsSoonAsOneIsCachedWhileItWaits() throws Exception {
        JoinedAds joined = new JoinedAds(JoinedAds.config(",\"interstitialPlacementConfigs\":{\"idle_menu\":{\"triggerWhenIdle\":true,"
                + "\"idleSeconds\":30,\"minIntervalBetweenImpressions\":0}}"));
        // The process lifecycle is moved to RESUMED so the manager sees the app in the foreground.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.setCurrentState(Lifecycle.State.RESUMED);
        // The SDK starts without mediation, so no interstitial is cached when the player has been idle for 30 s.
        joined.ads = new WildlifeAdsManager(joined.activity);
        AtomicBoolean started = new AtomicBoolean();
        // Only the completion callback matters here. Init is awaited through the started flag.
        joined.ads.initialize("tennis", "production", JoinedAds.PLAYER, joined.activity, null, false, 0L, null, false, () -> {
            started.set(true);
            return Unit.INSTANCE;
        });
        JoinedAds.await(started::get);
        // 31 s is past the 30 s idle time, but nothing is cached yet.
        idle(31);
        // No view-opportunity event is posted, so the idle trigger did not try to show without an
        // ad.
        assertTrue(joined.posted("ads:view-opportunity").isEmpty());
        // Once the game starts caching, the ad that becomes ready is shown at once, not an idle period later.
        joined.ads.initializeMediation(() -> Unit.INSTANCE);
        JoinedAds.await(() -> !joined.posted("ads:mediation-initialization-success").isEmpty());
        joined.ads.startCachingVideoAds();
        // The idle placement's display shows up among posted view-display events once an
        // interstitial is cached.
        JoinedAds.await(() -> joined.posted("ads:view-display").stream().anyMatch(event -> event.contains("placement=idle_menu")));
        // The process lifecycle belongs to the whole process, so it is set back to CREATED before
        // the test ends.
        process.setCurrentState(Lifecycle.State.CREATED);
        joined.stop();
    }

    @Test
    public void hostedBannerSlotsSitAtTheirFrameInTheContentView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HostedBannerSlots slots = new HostedBannerSlots();
        // The frame's first three values show up below as the left margin, top margin and width of
        // the slot.
        ViewGroup slot = slots.place(activity, "shop", new HostedBannerFrame(16, 40, 320, 50));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The slot is added straight under android.R.id.content.
        assertSame(content, slot.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slot.getLayoutParams();
        assertEquals(16, params.leftMargin);
        assertEquals(40, params.topMargin);
        assertEquals(320, params.width);

        // Placing again moves the same slot; removing takes it off screen.
        assertSame(slot, slots.place(activity, "shop", new HostedBannerFrame(0, 100, 728, 90)));
        assertEquals(100, ((FrameLayout.LayoutParams) slot.getLayoutParams()).topMargin);
        // The second place call moved the slot and did not add a second view.
        assertEquals(1, content.getChildCount());
        slots.remove("shop");
        // Removing by name detaches the view from the content view.
        assertNull(slot.getParent());
    }
}
