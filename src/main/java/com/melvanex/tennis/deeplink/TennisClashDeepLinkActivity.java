/*
 * Hosts the Unity player and allows only one live instance per process: if a second one is created
 * while another is still alive, the process is killed. In landscape it fits the game view into a
 * centered portrait column and shifts touch coordinates into that column. Before Unity starts, it
 * decides whether to add the GLES-forcing argument to the command line, using stored preferences
 * and the device's declared Vulkan dEQP level. Deep-link URLs from incoming intents go to a Unity
 * GameObject, or are held until onDeepLinkReceiverIsAlive reports the receiver ready.
 */
package com.melvanex.tennis.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class TennisClashDeepLinkActivity extends UnityPlayerActivity {
    private static final String FORCE_GL = "-force-gles";
    private static final String RESTART_TAG = "ActivityRestart";

    private static final String GATE_TAG = "VulkanGate";
    private static final String PREFS = "vulkan_gate";
    private static final String KEY_DISABLED = "vulkan_disabled";
    private static final String KEY_OVERRIDE = "vulkan_override";
    private static final String OVERRIDE_VULKAN = "vulkan";
    private static final String OVERRIDE_GLES = "gles";
    // Level 2024-03-01, encoded as (year << 16) | (month << 8) | day = 0x7E80301.
    private static final String DEQP_FEATURE =
            "android.software.vulkan.deqp.level";
    /**
     * Passed to hasSystemFeature as the minimum version the declared dEQP feature must reach for
     * Vulkan to stay enabled.
     */
    private static final int DEQP_LEVEL_2024_03_01 = 132645633;
    private static final String GAME_OBJECT = "TFGDeepLinkListener";
    private static final String METHOD = "onDeepLinkReceived";
    /**
     * Width-to-height ratio of the column the game is fitted into in landscape.
     */
    private static final float PORTRAIT_COLUMN_ASPECT = 3f / 4f;

    /**
     * These fields are static, so the ready state and the pending URL outlive any single activity
     * instance within the process.
     */
    private static boolean listenerInitialized = false;
    /**
     * Holds only the latest undelivered URL. A second URL that arrives before the receiver is
     * ready replaces the first.
     */
    private static String bufferedUrl = null;
    /**
     * Set in onCreate and cleared in onDestroy only by the same instance. Each onCreate checks it
     * to detect a second instance.
     */
    private static TennisClashDeepLinkActivity liveActivity = null;

    /**
     * Scratch buffer reused on every touch event, so no array is allocated per touch.
     */
    private final int[] gameViewLocation = new int[2];
    /**
     * A new array replaces this one on each layout instead of the old one being changed, and the
     * field is volatile. A reader on another thread therefore always sees a width and height from
     * the same layout.
     */
    private volatile int[] gameViewSize = new int[]{0, 0};


    /**
     * Static hop that the layout listener calls to reach updateGameViewSize.
     */
    public static void forwardGameViewLayout(TennisClashDeepLinkActivity activity, View view, int left, int top,
                                                   int right, int bottom, int oldLeft, int oldTop,
                                                   int oldRight, int oldBottom) {
        activity.updateGameViewSize(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    }

    // True when a live Unity player already exists in this process.
    private boolean isUnityPlayerAlreadyLiveInThisProcess() {
        Activity existing = liveActivity;
        // The current instance does not count, and neither does one already destroyed, so a normal
        // recreation after onDestroy goes ahead.
        return existing != null && existing != this && !existing.isDestroyed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The check runs before super.onCreate, so no second Unity player is started. The process
        // dies instead, and the next launch starts cold.
        if (isUnityPlayerAlreadyLiveInThisProcess()) {
            Log.w(RESTART_TAG, "restarted in place while a Unity player is still live; "
                    + "killing the process for a clean cold start");
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        super.onCreate(savedInstanceState);
        liveActivity = this;
        // Must come after super.onCreate, which creates the mUnityPlayer used here.
        setUpPortraitColumn();
        handleIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        // An older instance destroyed after a newer one has registered must not clear the newer
        // registration.
        if (liveActivity == this) {
            liveActivity = null;
        }
        super.onDestroy();
    }

    private void setUpPortraitColumn() {
        // The black decor shows as bars on both sides of the narrowed column.
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        // Each layout of the Unity frame refreshes gameViewSize. fitGameView runs once now for the
        // starting orientation and again on every configuration change.
        mUnityPlayer.getFrameLayout().addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
                forwardGameViewLayout(this, v, l, t, r, b, ol, ot, or, ob));
        fitGameView(getResources().getConfiguration());
    }

    private void updateGameViewSize(View view, int left, int top, int right, int bottom,
                                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Example: left 510, right 1410, top 0 and bottom 1200 give {900, 1200}.
        gameViewSize = new int[]{right - left, bottom - top};
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        fitGameView(newConfig);
    }

    private void fitGameView(Configuration config) {
        int columnWidthPx;
        // Applies only in landscape. densityDpi/160 converts dp to px, and the column takes 3/4 of
        // the screen height. Example: screenHeightDp 400 at densityDpi 480 gives a density of 3.0,
        // and 400 × 3.0 × 0.75 = 900 px. A square or portrait screen uses the full width.
        if (config.screenWidthDp > config.screenHeightDp) {
            float density = config.densityDpi / 160f;
            columnWidthPx = Math.round(config.screenHeightDp * density * PORTRAIT_COLUMN_ASPECT);
        } else {
            columnWidthPx = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        View content = findViewById(android.R.id.content);
        ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
        // Skips the relayout when the width already matches, as on repeated configuration changes
        // in the same orientation.
        if (layoutParams.width == columnWidthPx) {
            return;
        }
        layoutParams.width = columnWidthPx;

        // Centering is set only for linear-layout or frame-layout params. Any other parent type
        // gets the narrowed width without centering.
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER_HORIZONTAL;
        } else if (layoutParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER_HORIZONTAL;
        }
        content.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches arrive in window coordinates, and subtracting the game view's window position
        // makes them relative to the column. Example: with the column starting at x=510, a touch
        // at x=600 becomes x=90.
        mUnityPlayer.getFrameLayout().getLocationInWindow(gameViewLocation);
        event.offsetLocation(-gameViewLocation[0], -gameViewLocation[1]);
        return super.onTouchEvent(event);
    }

    @Override
    public String updateUnityCommandLineArguments(String cmdLine) {
        // Both start false, so any throw below ends with eligible still false and the GLES flag
        // added.
        boolean eligible = false;
        boolean killSwitchConfigured = false;
        try {
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);

            // The override is honored only in debuggable builds and is checked before the kill
            // switch and the device check. These early returns skip the summary log.
            if (isDebuggable()) {
                // Any stored value other than the two known ones, including the empty default,
                // falls through to the normal gate.
                String override = sp.getString(KEY_OVERRIDE, "");
                if (OVERRIDE_VULKAN.equals(override)) {
                    Log.i(GATE_TAG, "cheat override -> VULKAN");
                    return cmdLine;
                }
                if (OVERRIDE_GLES.equals(override)) {
                    Log.i(GATE_TAG, "cheat override -> " + FORCE_GL);
                    return appendArg(cmdLine, FORCE_GL);
                }
            }

            // Whether the key exists at all is used only in the log line; a stored false does not
            // force GLES.
            killSwitchConfigured = sp.contains(KEY_DISABLED);
            if (sp.getBoolean(KEY_DISABLED, false)) {
                Log.i(GATE_TAG, "kill switch active -> " + FORCE_GL);
                return appendArg(cmdLine, FORCE_GL);
            }

            PackageManager pm = getPackageManager();
            // hasSystemFeature with a version is true only when the feature is declared at that
            // version or higher. A device that lacks the feature or sits below the threshold gets
            // GLES.
            eligible = (pm != null)
                    && pm.hasSystemFeature(DEQP_FEATURE, DEQP_LEVEL_2024_03_01);
        } catch (Throwable t) {
            Log.w(GATE_TAG, "gate failed; forcing " + FORCE_GL, t);
        }
        // The declared level is read again here for logging only and has no effect on the
        // decision.
        Log.i(GATE_TAG, "declared=" + hex(declaredDeqpLevel())
                + " threshold=" + hex(DEQP_LEVEL_2024_03_01)
                + " killSwitchConfigured=" + killSwitchConfigured
                + " eligible=" + eligible
                + " -> " + (eligible ? "VULKAN" : FORCE_GL));
        return eligible ? cmdLine : appendArg(cmdLine, FORCE_GL);
    }

    public int getDeqpLevel() {
        // Exposes the same value the gate logs: the declared level, -1 when the feature is absent,
        // or -2 when reading failed.
        return declaredDeqpLevel();
    }

    // dEQP level the system declares, -1 when the feature is not declared,
    // -2 when the features could not be read.
    private int declaredDeqpLevel() {
        try {
            for (FeatureInfo fi : getPackageManager().getSystemAvailableFeatures()) {
                if (DEQP_FEATURE.equals(fi.name)) {
                    return fi.version;
                }
            }
            return -1; // the feature isn't declared at all
        } catch (Throwable t) {
            Log.w(GATE_TAG, "could not read declared dEQP level", t);
            return -2;
        }
    }

    // Hex formatting of a level: "none" for -1, "error" for other negatives.
    private static String hex(int v) {
        if (v == -1) {
            return "none";
        }
        if (v < 0) {
            return "error";
        }
        // Example: 255 gives "0xFF", and any negative other than -1 gives "error".
        return "0x" + Integer.toHexString(v).toUpperCase();
    }

    private boolean isDebuggable() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static String appendArg(String cmdLine, String arg) {
        // Null or empty input yields the argument alone, with no leading space. Otherwise the
        // argument follows one space, so "-a" becomes "-a -force-gles".
        return (cmdLine == null || cmdLine.isEmpty()) ? arg : cmdLine + " " + arg;
    }

    // Gate settings; read by updateUnityCommandLineArguments on the next launch.
    public void setVulkanDisabled(boolean disabled) {
        // apply persists asynchronously, so this returns before the write reaches storage.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_DISABLED, disabled).apply();
        Log.i(GATE_TAG, "kill switch set to " + disabled + " (takes effect next launch)");
    }

    public void setVulkanOverride(String mode) {
        // Null is stored as the empty string, which the gate treats as no override.
        if (mode == null) mode = "";
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_OVERRIDE, mode).apply();
        Log.i(GATE_TAG, "cheat override set to '" + mode + "' (takes effect next launch)");
    }

    public String getVulkanOverride() {
        // Returns the empty string when no override was ever stored.
        return getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_OVERRIDE, "");
    }

    public int[] getGameViewSize() {
        // Returns the shared array itself, which holds {0, 0} until the first layout.
        return gameViewSize;
    }

    private void handleIntent(Intent intent) {
        // Only intents that carry a data URI are forwarded; all others are ignored.
        if (intent == null) return;
        Uri uri = intent.getData();
        if (uri != null) {
            deliver(uri.toString());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private static void deliver(String url) {
        // Until the receiver reports ready, the URL is held instead of sent.
        if (listenerInitialized) {
            sendToUnity(url);
        } else {
            bufferedUrl = url;
        }
    }

    public static void onDeepLinkReceiverIsAlive() {
        // The flag is set before the flush, so later URLs go straight to Unity. The buffered URL
        // is sent at most once and then cleared.
        listenerInitialized = true;
        if (bufferedUrl != null) {
            sendToUnity(bufferedUrl);
            bufferedUrl = null;
        }
    }

    private static void sendToUnity(String url) {
        // Passes the URL as the message argument to the method named by METHOD on the GameObject
        // named by GAME_OBJECT.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD, url);
    }
}
