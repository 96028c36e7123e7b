/*
 * Tests ForceCloseController, which shows a close button over the given activity after a delay.
 * The delay counts only while the process lifecycle is started. The controller calls the close
 * callback once, and summary() reports what happened. The button is added as its own view through
 * the activity's window manager, so it is found through the shadow window manager and not in the
 * content view. The tests push the process lifecycle by hand and advance time by idling the main
 * looper.
 */
package adsmanager.core.mediation.forceclose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.time.Duration;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class ForceCloseControllerTest {
    /**
     * A real activity from setup(); its window manager receives the button view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The process lifecycle shared by all tests; each test first sends ON_START so the countdown
     * can run.
     */
    private final LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
    /**
     * Counts close callbacks, so a second click can be shown to add nothing.
     */
    private int closes;

    /**
     * Returns the first ImageButton attached to the activity's window manager, or null when the
     * controller has no button showing.
     */
    private ImageButton closeButton() {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        List<View> views = windows.getViews();
        for (View view : views) {
            if (view instanceof ImageButton) return (ImageButton) view;
        }
        return null;
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theCloseButtonAppearsAfterTheDelayAndClosesOnce() {
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        ForceCloseController controller = new ForceCloseController();
        // Asks for 300 s; the assertions below show the controller caps it at 120 s.
        controller.applyConfig(true, 300);
        controller.arm(() -> activity, () -> { closes++; return Unit.INSTANCE; });
        idle(119);
        // At 119 s nothing is shown, and one more second shows the button, so the capped 120 s
        // delay is used.
        assertNull("the delay is clamped to 120 s", closeButton());
        idle(1);
        ImageButton button = closeButton();
        assertNotNull(button);
        assertEquals(activity.getString(adsmanager.core.R.string.wild_ads_force_close_content_description),
                button.getContentDescription());
        // Two taps give one close: later taps are ignored once the controller has closed.
        button.performClick();
        button.performClick();
        assertEquals(1, closes);
        // The click also removes the button from the window.
        assertNull(closeButton());
        ForceCloseSummary summary = controller.summary();
        assertTrue(summary.getWasShown());
        assertTrue(summary.isClicked());
        // The summary records the capped delay of 120, not the 300 requested.
        assertEquals(120, summary.getDelaySeconds());
    }

    @Test
    public void theCountdownRunsOnlyInTheForegroundAndStopsWhenCancelled() {
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        ForceCloseController controller = new ForceCloseController();
        controller.applyConfig(true, 10);
        controller.arm(() -> activity, () -> { closes++; return Unit.INSTANCE; });
        // Six foreground seconds count toward the 10-second delay.
        idle(6);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // Sixty seconds in the background add nothing, so the button stays hidden.
        idle(60);
        assertNull(closeButton());
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        // 6 + 3 = 9 foreground seconds, still short of 10.
        idle(3);
        assertNull(closeButton());
        // The tenth foreground second shows the button.
        idle(1);
        assertNotNull(closeButton());
        // Cancelling removes a shown button without calling close, and the summary records no
        // click.
        controller.cancel();
        assertNull(closeButton());
        assertFalse(controller.summary().isClicked());

        ForceCloseController disabled = new ForceCloseController();
        // Disabled with a 1-second delay: five idle seconds still show nothing and call nothing.
        disabled.applyConfig(false, 1);
        disabled.arm(() -> activity, () -> { closes++; return Unit.INSTANCE; });
        idle(5);
        assertFalse(disabled.summary().getWasShown());
        assertEquals(0, closes);
    }
}
