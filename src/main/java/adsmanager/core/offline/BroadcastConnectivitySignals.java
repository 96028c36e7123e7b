/*
 * Turns system connectivity events into short string signals for one callback: a broadcast
 * receiver maps airplane-mode, Wi-Fi state and connectivity broadcasts to "airplane_mode",
 * "wifi_state" or "network", and a settings observer reports "network" when the mobile_data global
 * setting changes. start registers both on the application context and keeps them in two fields.
 * stop unregisters whatever is held and nulls those fields, so start can run again afterwards.
 * Each registration can fail on its own, leaving one listener active without the other.
 */
package adsmanager.core.offline;

import adsmanager.core.api.LogLevel;
import adsmanager.core.utils.WildLogger;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * The default {@link ConnectivitySignals}: the connectivity broadcasts plus a settings
 * observer. Both are registered from {@link #start} and removed from {@link #stop}.
 */
public final class BroadcastConnectivitySignals implements ConnectivitySignals {
    /**
     * Application context, so the registrations are not tied to the lifetime of whichever context
     * the caller passed in.
     */
    private final Context appContext;
    /**
     * Set only after registerReceiver succeeds; null means there is nothing to unregister.
     */
    private BroadcastReceiver receiver;
    private ContentObserver settingsObserver;

    public BroadcastConnectivitySignals(@NotNull Context context) {
        this.appContext = context.getApplicationContext();
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void start(@NotNull final Function1<? super String, Unit> onSignal) {
        // If either listener is already held, start ran before, and returning here avoids a second
        // receiver or observer. If only one registration succeeded earlier, the other is not
        // retried until stop has run.
        if (receiver != null || settingsObserver != null) return;

        BroadcastReceiver created = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // A null intent or a null action falls through to the generic "network" signal, as
                // CONNECTIVITY_ACTION does through the default branch.
                final String action = intent != null ? intent.getAction() : null;
                final String signal;
                if (action == null) {
                    signal = "network";
                } else {
                    switch (action) {
                        case WifiManager.WIFI_STATE_CHANGED_ACTION:
                            signal = "wifi_state";
                            break;
                        case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                            signal = "airplane_mode";
                            break;
                        default:
                            signal = "network";
                            break;
                    }
                }
                // One signal per broadcast, delivered on the main thread because registerReceiver
                // is given no handler.
                onSignal.invoke(signal);
            }
        };

        // ── Narrowed signal set, never an open "*" wildcard ──────────────────
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        try {
            appContext.registerReceiver(created, filter);
            // Assigned only on success, so a failed registration leaves receiver null and stop
            // skips it.
            receiver = created;
        } catch (final Throwable error) {
            WildLogger.INSTANCE.log(
                    "[Show] offline_bypass could not listen to connectivity broadcasts",
                    LogLevel.WARNING,
                    error);
        }

        // Mobile-data toggle has no broadcast; the global settings are watched and filtered
        // down to changes of that setting.
        final Handler handler = new Handler(Looper.getMainLooper());
        // The main-looper handler makes onChange run on the main thread, matching the broadcast
        // path.
        final ContentObserver observer = new ContentObserver(handler) {
            @Override
            public void onChange(final boolean selfChange, final Uri uri) {
                // Changes arrive for any global setting. Only a URI whose last segment passes
                // StringsKt.equals against "mobile_data" is reported, as "network"; a null URI is ignored.
                final String segment = uri != null ? uri.getLastPathSegment() : null;
                if (segment != null && StringsKt.equals(segment, "mobile_data", false)) {
                    onSignal.invoke("network");
                }
            }
        };

        try {
            // notifyForDescendants is true so that changes to individual setting URIs under
            // Settings.Global.CONTENT_URI reach the observer.
            appContext.getContentResolver().registerContentObserver(
                    Settings.Global.CONTENT_URI, true, observer);
            settingsObserver = observer;
        } catch (final Throwable error) {
            WildLogger.INSTANCE.log(
                    "[Show] offline_bypass could not observe the mobile data setting",
                    LogLevel.WARNING,
                    error);
        }
    }

    @Override
    public void stop() {
        final BroadcastReceiver created = receiver;
        if (created != null) {
            try {
                appContext.unregisterReceiver(created);
            } catch (final Throwable ignored) {
                // Already removed; nothing to release.
            }
        }
        // Cleared even when unregister threw, so the early-return check in start does not block a
        // later start.
        receiver = null;

        final ContentObserver observer = settingsObserver;
        if (observer != null) {
            try {
                appContext.getContentResolver().unregisterContentObserver(observer);
            } catch (final Throwable ignored) {
                // Already removed; nothing to release.
            }
        }
        // Nulled unconditionally for the same reason as receiver.
        settingsObserver = null;
    }
}
