/*
 * Checks that RemoteConfigWrapper's static Init builds one RemoteConfig, reused by the second Init
 * and without an A/B test manager. It also checks that JSON handed to SetData reaches that
 * config's listener and values. The test registers a listener that records callback names, sets a
 * default, starts the config, and pumps the main looper until two callbacks arrive.
 */
package com.beltatia.platform_unity.services.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.beltatia.platform.services.remoteconfig.RemoteConfig;
import com.beltatia.platform.services.remoteconfig.UpdateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigWrapperTest {
    @Test
    public void initFromTheGameBuildsOnePassiveConfigThatTakesItsData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Data is handed over before Init exists, as the game may do.
        RemoteConfigWrapper.SetData("{}");
        RemoteConfigWrapper.Init(app, true);
        RemoteConfig config = RemoteConfigWrapper.instance;
        // A second Init, with the other overload, must keep the first instance.
        RemoteConfigWrapper.Init(app);
        assertSame(config, RemoteConfigWrapper.instance);
        assertNull(config.getABTestManager());

        List<String> updates = new ArrayList<>();
        config.registerListener(new UpdateListener() {
            public void onUpdateStarted() {
                updates.add("started");
            }

            public void onUpdateFinished() {
                updates.add("finished");
            }

            public void onUpdateUnnecessary() {
                updates.add("unnecessary");
            }

            public void onUpdateFailed() {
                updates.add("failed");
            }
        });
        config.defineDefaultValue("coins", 1);
        config.onStart();
        RemoteConfigWrapper.SetData("{\"coins\":2}");
        // Up to 500 rounds of idling and 10 ms sleeps, about five seconds, ending once two
        // callbacks are recorded.
        for (int i = 0; i < 500 && updates.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly two callbacks in this order, and the value set through SetData, 2, replaces the
        // default of 1.
        assertEquals(List.of("unnecessary", "finished"), updates);
        assertEquals(Integer.valueOf(2), config.getData("coins"));
    }
}
