/*
 * Robolectric tests of TennisClashDeepLinkActivity. In landscape the game is narrowed to a centred
 * column and touches are shifted into it. A graphics gate appends -force-gles to the Unity command
 * line, depending on the declared DEQP level, a disable switch and a debug-only override. Deep
 * links are held until DeepLinkWrapper reports the receiver alive and are sent straight through
 * after that. The activity's static link buffer and listener flag are reset before each test.
 */
package com.melvanex.tennis.deeplink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;

import stubs.DeclaredFeatureLevels;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeclaredFeatureLevels.class)
public class TennisClashDeepLinkActivityTest {
    private static final String DEQP = "android.software.vulkan.deqp.level";

    private ActivityController<TennisClashDeepLinkActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Resets the static fields so that a link buffered, or a listener marked ready, by an
        // earlier test does not reach this one.
        for (String name : new String[]{"listenerInitialized", "bufferedUrl"}) {
            Field field = TennisClashDeepLinkActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("bufferedUrl") ? null : false);
        }
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private TennisClashDeepLinkActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(TennisClashDeepLinkActivity.class, intent).setup();
        // Idling runs work posted during launch before the assertions read state.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Declares the DEQP system feature with the given level as its version, which getDeqpLevel
     * reads back.
     */
    private static void declareDeqpLevel(int level) {
        FeatureInfo feature = new FeatureInfo();
        feature.name = DEQP;
        feature.version = level;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(feature);
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land-xxhdpi")
    public void landscapeNarrowsTheGameToACentredColumnAndShiftsTouches() {
        TennisClashDeepLinkActivity activity = launch(new Intent());
        ViewGroup.LayoutParams params = activity.findViewById(android.R.id.content).getLayoutParams();
        // 400 dp high at 480 dpi: 400 * 3 * 3/4 = 900 px, centred in 2400 px.
        assertEquals(900, params.width);
        assertArrayEquals(new int[]{900, 1200}, activity.getGameViewSize());
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1000, 40, 0);
        activity.onTouchEvent(touch);
        // The screen is 2400 px wide and the column is 900 px, so the column starts at (2400 -
        // 900) / 2 = 750 and a touch at x 1000 becomes 250.
        assertEquals(1000 - 750, touch.getX(), 0.01);

        RuntimeEnvironment.setQualifiers("port");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        // The column applies in landscape only, so the portrait change restores the full width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);

        try {
            // Creating another instance here ends with the process killed. Robolectric's
            // ShadowProcess records the kill rather than performing it.
            Robolectric.buildActivity(TennisClashDeepLinkActivity.class).create();
        } catch (RuntimeException expected) {
            // The refused instance returns without calling through to super.onCreate.
        }
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void theGraphicsGateForcesGlesBelowTheDeqpLevelOrBehindTheSwitches() {
        // Level 0x7E70101 is low enough that the "-a" extra from the intent gains " -force-gles".
        declareDeqpLevel(0x7E70101);
        TennisClashDeepLinkActivity activity = launch(new Intent().putExtra("unity", "-a"));
        assertEquals("-a -force-gles", activity.commandLine);
        assertEquals(0x7E70101, activity.getDeqpLevel());

        declareDeqpLevel(0x7E80301);
        // The declared level is read at call time, so after the higher level is declared, "-a"
        // passes through unchanged.
        assertEquals("-a", activity.updateUnityCommandLineArguments("-a"));
        activity.setVulkanDisabled(true);
        // With Vulkan disabled and no arguments, the result is "-force-gles" alone, with no
        // leading space.
        assertEquals("-force-gles", activity.updateUnityCommandLineArguments(null));
        activity.setVulkanDisabled(false);

        // The override counts in debuggable builds only.
        activity.setVulkanOverride("gles");
        assertEquals("gles", activity.getVulkanOverride());
        // Before the debuggable flag is set, the "gles" override is ignored.
        assertEquals("-a", activity.updateUnityCommandLineArguments("-a"));
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("-a -force-gles", activity.updateUnityCommandLineArguments("-a"));
        activity.setVulkanDisabled(true);
        activity.setVulkanOverride("vulkan");
        // Once the build is debuggable, the "vulkan" override wins over the disable switch.
        assertEquals("-a", activity.updateUnityCommandLineArguments("-a"));
    }

    @Test
    public void deepLinksWaitForTheGameThenGoStraightThrough() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("game://first")));
        // The receiver is not alive yet, so nothing is sent, and the later link replaces the first
        // in the buffer.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://latest")));
        assertEquals(0, UnityPlayer.messages.size());

        // Reporting the receiver alive flushes the buffered link as a message of object, method
        // and link.
        DeepLinkWrapper.DeepLinkReceiverIsAlive();
        assertArrayEquals(new String[]{"TFGDeepLinkListener", "onDeepLinkReceived", "game://latest"},
                UnityPlayer.messages.get(0));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://now")));
        assertEquals("game://now", UnityPlayer.messages.get(1)[2]);
        assertEquals(2, UnityPlayer.messages.size());
    }
}
