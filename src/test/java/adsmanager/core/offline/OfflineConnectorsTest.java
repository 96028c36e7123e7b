/*
 * Checks three parts of the offline bypass one by one: broadcast signals that name which connector
 * changed, the rule that decides from a connector snapshot and the config whether to bypass, and
 * the blocking popup with its settings button.
 */
package adsmanager.core.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adsmanager.core.configuration.OfflineBypassConfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OfflineConnectorsTest {
    /**
     * An enabled config with a value of 3 and the popup's title, message and button text; only the
     * paying-user and internet-only switches vary.
     */
    private static OfflineBypassConfig config(boolean includePayingUsers, boolean internetOnly) {
        return new OfflineBypassConfig(true, includePayingUsers, 3, true, "Offline", "Connect to play", "Settings", internetOnly);
    }

    @Test
    public void connectivityChangesAreSignalledAndTheRuleWeighsTheConnectors() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> signals = new ArrayList<>();
        BroadcastConnectivitySignals watched = new BroadcastConnectivitySignals(app);
        // The callback returns Unit to fit the Kotlin function type.
        watched.start(signal -> {
            signals.add(signal);
            return Unit.INSTANCE;
        });
        Settings.Global.putInt(app.getContentResolver(), "airplane_mode_on", 1);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        // Changing the mobile data setting is heard as a network signal, not through a broadcast.
        Settings.Global.putInt(app.getContentResolver(), "mobile_data", 0);
        // Idle before stop so the changes made while started are delivered.
        shadowOf(Looper.getMainLooper()).idle();
        watched.stop();
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The airplane broadcast sent after stop adds nothing, so the list holds exactly the three
        // earlier signals.
        assertEquals(List.of("airplane_mode", "wifi_state", "network"), signals);

        // Snapshot values are nullable: true or false when read, null when unread.
        ConnectorSnapshot offline = new ConnectorSnapshot(true, false, false, false);
        // A non-paying user with this snapshot is bypassed under the default rule.
        assertTrue(OfflineBypassRule.INSTANCE.isBypassing(offline, config(false, false), false));
        // A paying user is left alone unless the config includes paying users.
        assertFalse(OfflineBypassRule.INSTANCE.isBypassing(offline, config(false, false), true));
        assertTrue(OfflineBypassRule.INSTANCE.isBypassing(offline, config(true, false), true));
        // Wi-Fi switched on without a network: offline only for the internet-only rule; unread values never count as off.
        ConnectorSnapshot wifiOnly = new ConnectorSnapshot(false, true, false, false);
        assertFalse(OfflineBypassRule.INSTANCE.isBypassing(wifiOnly, config(false, false), false));
        assertTrue(OfflineBypassRule.INSTANCE.isBypassing(wifiOnly, config(false, true), false));
        assertFalse(OfflineBypassRule.INSTANCE.isBypassing(new ConnectorSnapshot(null, null, null, null), config(false, true), false));
    }

    @Test
    public void blockingPopupStaysUpWhileItsButtonOpensTheConnectivitySettings() {
        // The popup gets the activity through a supplier and reports each event name to the
        // callback.
        Activity game = Robolectric.setupActivity(Activity.class);
        List<String> events = new ArrayList<>();
        AndroidBlockingPopup popup = new AndroidBlockingPopup(game.getApplication(), () -> game, (event, detail) -> {
            events.add(event);
            return Unit.INSTANCE;
        });
        popup.show(config(false, false));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The message comes from the config's second text, not its title.
        assertEquals("Connect to play", shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button starts the internet connectivity settings panel.
        assertEquals("android.settings.panel.action.INTERNET_CONNECTIVITY", shadowOf(game).getNextStartedActivity().getAction());
        // The popup stays up while settings are open.
        assertTrue(dialog.isShowing());
        popup.hide();
        assertFalse(dialog.isShowing());
        // Each show, settings open and hide is reported once, in that order.
        assertEquals(List.of("SHOWN", "SETTINGS_OPENED", "HIDDEN"), events);
    }
}
