/*
 * Checks CurrentActivityTracker against real activity lifecycle callbacks. The current activity is
 * the resumed one. The foreground activity still returns a paused but started activity and clears
 * once the activity is stopped and destroyed. The resumed callback and the background callback
 * each fire once, in that order.
 */
package adsmanager.core.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;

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
public class CurrentActivityTrackerTest {
    @Test
    public void followsTheResumedActivityAndFallsBackToTheStartedOne() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> calls = new ArrayList<>();
        // The first lambda records leaving to the background and the second records each resume;
        // calls holds their order.
        CurrentActivityTracker tracker = new CurrentActivityTracker(app,
                () -> { calls.add("background"); return Unit.INSTANCE; },
                activity -> { calls.add("resumed"); return Unit.INSTANCE; });
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertSame(first.get(), tracker.getCurrentActivity());
        // After pause the activity is no longer resumed, but it is still started, so the two
        // getters now differ.
        first.pause();
        assertNull(tracker.getCurrentActivity());
        assertSame(first.get(), tracker.getForegroundActivity());
        first.stop().destroy();
        assertNull(tracker.getForegroundActivity());
        // One setup gives exactly one "resumed", and the stop and destroy give exactly one
        // "background".
        assertEquals(List.of("resumed", "background"), calls);
    }
}
