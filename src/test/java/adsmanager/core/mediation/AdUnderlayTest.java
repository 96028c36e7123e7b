/*
 * Robolectric tests drive AdUnderlayController through the activity it starts. open() fires an
 * intent, and each test builds AdUnderlayActivity from that captured intent. Idling the main
 * looper then advances the countdown and fallback timers. The shared calls list records the ready
 * and user-close callbacks in order. Each test asserts on that sequence and on the close button's
 * visibility or the activity's finishing state.
 */
package adsmanager.core.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdUnderlayTest {
    /**
     * The single application whose started intents the shadow records; open() passes it to the
     * controller and reads the intent back from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the callbacks given to open(), so each assertion checks both which callbacks fired
     * and their order.
     */
    private final List<String> calls = new ArrayList<>();

    /** Opens the underlay as a chain show does and creates the activity that it starts. */
    private ActivityController<AdUnderlayActivity> open(AdUnderlayController controller, int secondsToSkip) {
        // The callbacks are Kotlin function types, so each lambda must return Unit.INSTANCE.
        controller.open(app, secondsToSkip, () -> { calls.add("ready"); return Unit.INSTANCE; },
                () -> { calls.add("user-close"); return Unit.INSTANCE; });
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AdUnderlayActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs create, start and resume, and the idle below runs work posted during them,
        // so "ready" is already recorded when open() returns.
        ActivityController<AdUnderlayActivity> activity = Robolectric.buildActivity(AdUnderlayActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View closeButton(AdUnderlayActivity activity) {
        // Relies on the layout order: the content frame's first child is the underlay root and its
        // second child is the close button, so reordering those views breaks these lookups.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return root.getChildAt(1);
    }

    @Test
    public void theCountdownEndsInACloseButtonThatLeavesTheUnderlay() {
        AdUnderlayController controller = new AdUnderlayController();
        AdUnderlayActivity activity = open(controller, 3).get();
        assertEquals(List.of("ready"), calls);
        assertEquals(activity, AdUnderlayController.Companion.getActiveActivity());

        controller.startCountdown();
        View close = closeButton(activity);
        // No looper time has passed yet, so the 3-second countdown is still running and the tap
        // must not reach the user-close callback.
        close.performClick();
        assertEquals("a tap before the countdown ends is ignored", List.of("ready"), calls);

        // Three seconds matches the secondsToSkip of 3 passed to open(), which is enough for the
        // countdown to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertEquals(List.of("ready", "user-close"), calls);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFallbackStartsTheCountdownWhenNoAdEventComes() {
        AdUnderlayController controller = new AdUnderlayController();
        AdUnderlayActivity activity = open(controller, 0).get();
        controller.scheduleSecondAdStartFallback();
        // With no startCountdown() call, only the fallback can start the countdown. It has not
        // fired at 29 s, and one more second shows the button, since secondsToSkip is 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(View.GONE, closeButton(activity).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, closeButton(activity).getVisibility());
    }

    @Test
    public void anUnderlayCreatedAfterCloseFinishesWithoutReady() {
        AdUnderlayController controller = new AdUnderlayController();
        // A null user-close callback is accepted; only the ready callback is recorded here.
        controller.open(app, 5, () -> { calls.add("ready"); return Unit.INSTANCE; }, null);
        // The close happens before the started activity exists, so the activity must check the
        // controller's state when it is created.
        controller.close();
        AdUnderlayActivity activity = Robolectric.buildActivity(AdUnderlayActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(calls.isEmpty());
        // The window exists, so the activity went through creation and finished itself instead of
        // failing to start.
        assertNotNull(activity.getWindow());
    }
}
