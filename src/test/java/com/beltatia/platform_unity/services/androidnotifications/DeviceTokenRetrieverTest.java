/*
 * Tests that DeviceTokenRetriever hands the game a device token only once Firebase is running and
 * Play services can supply one. Each test gets a new retriever from retriever(), whose callback
 * appends every token to a shared list. Firebase is started with fixed test options only when a
 * test needs it, and stopFirebase deletes it afterwards. awaitLog pumps the main looper until a
 * token arrives or the awaited line is logged under the "Notifications" tag. Tests then check the
 * token list and the log.
 */
package com.beltatia.platform_unity.services.androidnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.eldatec.libs.notifications.DevicePlayServices;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePlayServices.class, instrumentedPackages = "com.google.android.gms.common.GooglePlayServicesUtilLight")
public class DeviceTokenRetrieverTest {
    /**
     * The Robolectric application that the retriever and Firebase are both built on.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, so the token callback can append from any thread while the test thread
     * polls it.
     */
    private final List<String> tokens = new CopyOnWriteArrayList<>();

    @After
    public void stopFirebase() {
        // Deleting every FirebaseApp lets the next test's initializeApp create a default app again
        // instead of finding one already registered.
        for (FirebaseApp firebase : FirebaseApp.getApps(app)) {
            firebase.delete();
        }
    }

    private DeviceTokenRetriever retriever() {
        // Clearing the static instance first means the factory cannot return a retriever cached by
        // an earlier test.
        DeviceTokenRetriever.mInstance = null;
        DeviceTokenRetriever retriever = DeviceTokenRetriever.getDeviceTokenRetrieverImpl(app);
        retriever.setTokenRetrievedCallback(tokens::add);
        return retriever;
    }

    private void startFirebase() {
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1234567890:android:0123456789abcdef")
                .setProjectId("tennis-test").setApiKey("test-api-key").setGcmSenderId("1234567890").build());
    }

    private void awaitLog(String message) throws InterruptedException {
        // At most 300 rounds of idling plus a 10 ms sleep, about three seconds. It stops early
        // once a token is in or the exact message is logged, and asserts nothing itself, so
        // callers must check the outcome.
        for (int i = 0; i < 300 && tokens.isEmpty() && ShadowLog.getLogsForTag("Notifications").stream().noneMatch(log -> log.msg.equals(message)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void theGameGetsTheDevicesTokenOnceFirebaseHasStarted() throws Exception {
        DeviceTokenRetriever retriever = retriever();
        retriever.updateDeviceToken();
        // With Firebase not yet started, the first log line under the tag is the not-initialized
        // message and no token is delivered.
        assertEquals("Firebase is not initialized.", ShadowLog.getLogsForTag("Notifications").get(0).msg);

        // The Play services shadow is installed before Firebase starts, so the second request can
        // obtain DevicePlayServices.TOKEN.
        DevicePlayServices.install(app);
        startFirebase();
        retriever.updateDeviceToken();
        // Here the wait is for the token itself, which must arrive exactly once.
        awaitLog("");
        assertEquals(List.of(DevicePlayServices.TOKEN), tokens);
    }

    @Test
    public void withoutATokenFromPlayServicesTheGameGetsNone() throws Exception {
        // Firebase runs but DevicePlayServices is never installed, so the token fetch fails and
        // logs its failure instead of delivering a token.
        startFirebase();
        retriever().updateDeviceToken();
        awaitLog("Fetching Firebase Messaging registration token failed");
        assertTrue(tokens.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Notifications").stream().anyMatch(log -> log.msg.startsWith("Fetching Firebase")));
    }
}
