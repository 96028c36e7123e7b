package adsmanager.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adsmanager.core.api.HostedBannerFrame;
import adsmanager.core.configuration.IdlePlacement;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdleAndSlotsTest {
    private final List<String> fired = new ArrayList<>();
    private boolean adReady = true;

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The idle controller on the main-thread runner and the monotonic clock, as the SDK builds it. */
    private IdleInterstitialController controller() {
        IdleInterstitialController controller = new IdleInterstitialController(ElapsedRealtimeClock.INSTANCE, MainThreadDelayedRunner.INSTANCE,
                () -> false, placement -> adReady, placement -> {
                    fired.add((String) placement);
                    return Unit.INSTANCE;
                });
        controller.configure(new IdlePlacement("idle_menu", 30, true));
        controller.setInForeground(true);
        return controller;
    }

    @Test
    public void anInterstitialFiresAfterTheIdleSecondsWithoutInput() {
        IdleInterstitialController controller = controller();
        idle(29);
        assertTrue(fired.isEmpty());
        controller.onUserInput();
        idle(29);
        assertTrue(fired.isEmpty());
        idle(1);
        assertEquals(List.of("idle_menu"), fired);

        // A finger held down pauses the count until it lifts.
        controller.setTouching(true);
        idle(60);
        assertEquals(1, fired.size());
        controller.setTouching(false);
        idle(30);
        assertEquals(2, fired.size());

        // No ad at idle end: it waits, and fires as soon as one is ready.
        adReady = false;
        idle(30);
        assertEquals(2, fired.size());
        adReady = true;
        controller.onAdReady();
        idle(0);
        assertEquals(3, fired.size());

        controller.setInForeground(false);
        idle(120);
        assertEquals(3, fired.size());
    }

    @Test
    public void hostedBannerSlotsSitAtTheirFrameInTheContentView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HostedBannerSlots slots = new HostedBannerSlots();
        ViewGroup slot = slots.place(activity, "shop", new HostedBannerFrame(16, 40, 320, 50));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(content, slot.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slot.getLayoutParams();
        assertEquals(16, params.leftMargin);
        assertEquals(40, params.topMargin);
        assertEquals(320, params.width);

        // Placing again moves the same slot; removing takes it off screen.
        assertSame(slot, slots.place(activity, "shop", new HostedBannerFrame(0, 100, 728, 90)));
        assertEquals(100, ((FrameLayout.LayoutParams) slot.getLayoutParams()).topMargin);
        assertEquals(1, content.getChildCount());
        slots.remove("shop");
        assertNull(slot.getParent());
    }
}
