/*
 * Wires the offline bypass monitor to real Android readers, signals and popup under Robolectric,
 * then flips airplane mode to check the grace time, the reported status and trigger, the blocking
 * popup, how a full-screen ad suspends it, and recovery once connectivity returns.
 */
package adsmanager.core.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adsmanager.core.api.OfflineBypassStatus;
import adsmanager.core.configuration.WildAdsConfig;
import adsmanager.core.internal.MainThreadDelayedRunner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlinx.serialization.json.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OfflineBypassMonitorTest {
    private Application app;

    /**
     * Switches the airplane setting, Wi-Fi, mobile data and default network together, and clears
     * the active network info when going offline, then broadcasts the airplane-mode change so the
     * monitor rechecks.
     */
    private void airplaneMode(boolean on) {
        Settings.Global.putInt(app.getContentResolver(), "airplane_mode_on", on ? 1 : 0);
        app.getSystemService(WifiManager.class).setWifiEnabled(!on);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataEnabled(!on);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(!on);
        if (on) {
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
    }

    @Test
    public void goingOfflineBypassesAdsAfterTheGraceTimeAndBlocksThePlayerUntilOnlineAgain() {
        Activity game = Robolectric.setupActivity(Activity.class);
        app = game.getApplication();
        List<OfflineBypassStatus> heard = new ArrayList<>();
        // Delays run through the main-thread runner, so time advances only when the main looper is
        // idled.
        OfflineBypassMonitor monitor = new OfflineBypassMonitor(new AndroidConnectorReader(app, 0, null, null, 14, null)::read,
                () -> false, MainThreadDelayedRunner.INSTANCE, new BroadcastConnectivitySignals(app),
                new AndroidBlockingPopup(app, () -> game, (event, detail) -> Unit.INSTANCE), (status, config) -> Unit.INSTANCE);
        monitor.setListener(heard::add);
        monitor.onConfigurationChanged(Json.Default.decodeFromString(WildAdsConfig.Companion.serializer(),
                "{\"offlineBypassConfig\":{\"enabled\":true,\"graceSeconds\":2,\"popupTitle\":\" \"}}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // While online no status is reported, even past the grace time.
        assertEquals(List.of(), heard);

        airplaneMode(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second into a 2 s grace nothing is reported yet.
        assertEquals(List.of(), heard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // By 3 s the grace has passed, and the first status is a bypass triggered by the
        // airplane-mode signal.
        assertTrue(heard.get(0).isBypassing());
        assertEquals("airplane_mode", heard.get(0).getTrigger());
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        // A blank title from the config gets the default words.
        assertEquals("No internet connection", shadowOf(popup).getTitle().toString());
        // The monitor's current status agrees with what the listener heard.
        assertTrue(monitor.currentStatus().isBypassing());

        // A full-screen ad takes the screen from the popup and gives it back.
        monitor.onFullScreenAdStarted();
        // Hiding and showing go through the looper, so it must be idled before the dialog is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
        monitor.onFullScreenAdEnded();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        airplaneMode(false);
        // Going back online is reported within 3 s as a second, non-bypassing status, and the
        // popup is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, heard.size());
        assertFalse(heard.get(1).isBypassing());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
