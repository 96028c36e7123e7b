/*
 * Runs the SDK in a Robolectric activity with three debug panels switched on in DebugPreferences
 * before start. The test waits until the panels are in the window and their monitor text has
 * filled in. It then uses the ad-behavior panel to force one interstitial display failure. Last,
 * it closes every panel and checks that no forced behavior stays armed in SdkDebugHooks.
 */
package adsmanager.core.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adsmanager.core.JoinedAds;
import adsmanager.core.api.AdError;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugPanelsTest {
    /**
     * Finds a view by content description anywhere under the activity's decor view and returns the
     * first match. It returns null while that panel is not attached.
     */
    private View panel(JoinedAds joined, String description) {
        ArrayList<View> found = new ArrayList<>();
        joined.activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void theSavedPanelsOpenAfterInitAndAnArmedDisplayErrorFailsTheNextShow() throws Exception {
        JoinedAds joined = new JoinedAds(JoinedAds.config(""));
        // The preferences are written before start(), so the panels open from saved state during
        // init and not from a later toggle.
        DebugPreferences.INSTANCE.setAdBehaviorPanelEnabled(joined.activity, true);
        DebugPreferences.INSTANCE.setLoadMonitorEnabled(joined.activity, true);
        DebugPreferences.INSTANCE.setBannerMonitorEnabled(joined.activity, true);
        joined.start();
        // Polls until both the behavior panel's display-error control and the banner monitor are
        // attached, since they appear after init finishes.
        JoinedAds.await(() -> panel(joined, "debug_ad_behavior_display_error") != null && panel(joined, "Banner monitor") != null);
        // Waits for the load monitor to show the interstitial entry. Its text is filled
        // asynchronously, so a plain check right after init could miss it.
        JoinedAds.await(() -> ((TextView) panel(joined, "Load monitor")).getText().toString().contains("INTERSTITIAL gle:12.5 "));
        assertTrue(((TextView) panel(joined, "Banner monitor")).getText().toString().contains("revenue stamps: 1 live"));

        // Clicking the display-error control arms a forced failure for the next show.
        panel(joined, "debug_ad_behavior_display_error").performClick();
        List<AdError> finished = new ArrayList<>();
        // The completion callback gets the error of this one show. The list lets the test thread
        // wait for exactly one result.
        joined.ads.showInterstitialAd("menu", null, null, null, Map.of(), 0L, (data, error) -> {
            finished.add(error);
            return Unit.INSTANCE;
        });
        JoinedAds.await(() -> finished.size() == 1);
        assertEquals("debug-forced display failure", finished.get(0).getMessage());

        // Closing the panels: the behavior goes back to normal and the panels stay closed.
        panel(joined, "debug_ad_behavior_display_error").performClick();
        panel(joined, "Load monitor").performClick();
        panel(joined, "Banner monitor").performClick();
        // Toggling the panel through AdBehaviorPanel as well must still leave no armed behavior,
        // which the next line checks.
        AdBehaviorPanel.INSTANCE.toggle(joined.ads);
        assertEquals(ForcedAdBehavior.NONE, SdkDebugHooks.INSTANCE.getArmedAdBehavior());
        joined.stop();
    }
}
