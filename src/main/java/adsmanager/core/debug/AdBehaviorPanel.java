/*
 * Shows a draggable debug overlay that lets a tester arm one forced behavior for full-screen ad
 * shows and watch the result. show builds the views and attaches them through DebugPanelHost;
 * toggle and showIfEnabled gate it on a saved preference; hide tears it all down. All state lives
 * in static fields shared by these methods, and a non-null rootView marks the panel as showing. A
 * self-reposting main-thread runnable calls render, which mirrors SdkDebugHooks into the switches
 * and labels, while the switches write back through one shared listener.
 */
package adsmanager.core.debug;

import adsmanager.core.WildlifeAdsManager;
import adsmanager.core.api.AdType;
import adsmanager.core.mediation.AdUnitLoadStateSnapshot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tennis.ads.MaxHeightLayout;

//------------------------------------------------------------------------------------------------
public final class AdBehaviorPanel {

    /**
     * Space reserved for the header row when capping the panel's height; only panelMaxHeight reads
     * it.
     */
    private static final int HEADER_ALLOWANCE_DP = 64;

    /**
     * The panel's top margin in show; panelMaxHeight subtracts it as the panel's real offset from
     * the top.
     */
    private static final int TOP_MARGIN_DP = 80;

    @NotNull
    public static final AdBehaviorPanel INSTANCE = new AdBehaviorPanel();

    @Nullable
    private static View rootView;
    @Nullable
    private static TextView stateLabel;
    @Nullable
    private static TextView cacheLabel;
    @Nullable
    private static TextView lastLabel;
    /**
     * One switch per non-NONE behavior, kept in insertion order so render walks them as they were
     * added; emptied by hide.
     */
    @NotNull
    private static final Map<ForcedAdBehavior, Switch> switches = new LinkedHashMap();
    //------------------------------------------------------------------------------------------------
    // Refresher
    //------------------------------------------------------------------------------------------------
    @NotNull
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by show and cleared by hide. render reads it to fetch load-state snapshots and treats
     * null as an SDK that is not initialized.
     */
    private static WildlifeAdsManager manager;
    /**
     * Renders and then reposts itself every 500 ms on the main looper, so it keeps running until
     * hide removes it with removeCallbacks.
     */
    @NotNull
    private static final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            INSTANCE.render();
            handler.postDelayed(this, 500L);
        }
    };

    private AdBehaviorPanel() {
    }

    public final boolean isShowing() {
        return (AdBehaviorPanel.rootView != null);
    }

    public final void showIfEnabled(@NotNull WildlifeAdsManager manager) {
        Activity activity = manager.currentDebugActivity();
        // Needs a live debug activity, no panel already up, and the saved enabled flag. show is
        // posted rather than called directly, and it re-checks isShowing because two posts can
        // queue before either one runs.
        if (activity != null && !isShowing()
                && DebugPreferences.INSTANCE.isAdBehaviorPanelEnabled(activity)) {
            handler.post(() -> INSTANCE.show(activity, manager));
        }
    }

    public final void toggle(@NotNull WildlifeAdsManager manager) {
        Activity activity = manager.currentDebugActivity();
        if (activity == null) {
            return;
        }
        // Hiding also clears the saved flag so showIfEnabled will not bring the panel back;
        // showing sets the flag first so later showIfEnabled calls restore it.
        if (isShowing()) {
            DebugPreferences.INSTANCE.setAdBehaviorPanelEnabled(activity, false);
            hide();
            return;
        }
        DebugPreferences.INSTANCE.setAdBehaviorPanelEnabled(activity, true);
        show(activity, manager);
    }

    public final void hide() {
        // Stops the refresh loop first so no render runs against views that are about to be
        // detached and nulled out below.
        handler.removeCallbacks((Runnable) AdBehaviorPanel.refresh);
        View view = AdBehaviorPanel.rootView;
        if (view != null) {
            DebugPanelHost.INSTANCE.detach(view);
        }
        AdBehaviorPanel.rootView = null;
        AdBehaviorPanel.stateLabel = null;
        AdBehaviorPanel.cacheLabel = null;
        AdBehaviorPanel.lastLabel = null;
        switches.clear();
        AdBehaviorPanel.manager = null;
    }

    //------------------------------------------------------------------------------------------------
    // Panel construction (programmatic)
    //------------------------------------------------------------------------------------------------
    private final void show(Activity activity, WildlifeAdsManager manager) {
        // Guards direct calls from toggle and posted calls from showIfEnabled alike, so a second
        // call while the panel is up returns without building another.
        if (isShowing()) {
            return;
        }
        AdBehaviorPanel.manager = manager;
        Context ctx = activity.getApplicationContext();
        TextView title = new TextView(ctx);
        title.setText("Ad behavior · full-screen shows");
        title.setTextColor(-1);
        title.setTextSize(2, 11.0F);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // Zero width with weight 1 lets the title take all the space the close button leaves,
        // which keeps the close button at the right edge.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
        TextView close = new TextView(ctx);
        close.setText("✕");
        close.setTextColor(-1);
        close.setTextSize(2, 14.0F);
        close.setPadding(AdBehaviorPanel.INSTANCE.dp(ctx, 8), AdBehaviorPanel.INSTANCE.dp(ctx, 4), AdBehaviorPanel.INSTANCE.dp(ctx, 4), AdBehaviorPanel.INSTANCE.dp(ctx, 4));
        // Goes through toggle, which finds the panel showing, clears the saved flag and hides it.
        close.setOnClickListener(v -> INSTANCE.toggle(manager));
        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(0);
        header.setGravity(16);
        header.addView((View) title);
        header.addView((View) close);
        AdBehaviorPanel.stateLabel = AdBehaviorPanel.INSTANCE.infoLabel(ctx, AdBehaviorPanel.AMBER);
        AdBehaviorPanel.stateLabel.setContentDescription("debug_ad_behavior_state");
        AdBehaviorPanel.cacheLabel = AdBehaviorPanel.INSTANCE.infoLabel(ctx, AdBehaviorPanel.GREY);
        AdBehaviorPanel.lastLabel = AdBehaviorPanel.INSTANCE.infoLabel(ctx, AdBehaviorPanel.GREY);
        AdBehaviorPanel.lastLabel.setContentDescription("debug_ad_behavior_last");
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(1);
        body.addView((View) AdBehaviorPanel.stateLabel);
        // Switches follow ForcedAdBehavior.getEntries order. NONE gets no switch because it is
        // expressed by every switch being off.
        for (Object entry : (Iterable<?>) ForcedAdBehavior.getEntries()) {
            ForcedAdBehavior behavior = (ForcedAdBehavior) entry;
            if (behavior == ForcedAdBehavior.NONE) {
                continue;
            }
            Switch toggle = AdBehaviorPanel.INSTANCE.behaviorSwitch(ctx, behavior);
            AdBehaviorPanel.switches.put(behavior, toggle);
            body.addView((View) toggle);
        }
        body.addView((View) AdBehaviorPanel.cacheLabel);
        body.addView((View) AdBehaviorPanel.lastLabel);
        // Receives a lambda that calls panelMaxHeight with this context, instead of a height fixed
        // at build time.
        MaxHeightLayout scroll = new MaxHeightLayout(ctx, () -> panelMaxHeight(ctx));
        scroll.addView((View) body);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(1);
        root.setBackgroundColor(Color.parseColor("#E6101820"));
        root.setPadding(AdBehaviorPanel.INSTANCE.dp(ctx, 10), AdBehaviorPanel.INSTANCE.dp(ctx, 8), AdBehaviorPanel.INSTANCE.dp(ctx, 10), AdBehaviorPanel.INSTANCE.dp(ctx, 8));
        root.setContentDescription("wildads-ad-behavior-panel");
        root.setElevation((float) AdBehaviorPanel.INSTANCE.dp(ctx, 30));
        root.addView(header);
        root.addView((View) scroll);
        // Only the header row gets the drag touch listener, and the whole root moves with it.
        makeDraggable(header, root);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(ctx, 290), -2);
        params.gravity = 8388659;
        params.leftMargin = AdBehaviorPanel.INSTANCE.dp(ctx, 12);
        params.topMargin = AdBehaviorPanel.INSTANCE.dp(ctx, TOP_MARGIN_DP);
        // Set before attach so the panel counts as showing; if attach fails, hide resets this and
        // every other field set above.
        AdBehaviorPanel.rootView = root;
        if (!DebugPanelHost.INSTANCE.attach(activity, root, params)) {
            hide();
        } else {
            // Renders once immediately so the first frame shows real state, then starts the 500 ms
            // refresh loop.
            render();
            handler.post((Runnable) AdBehaviorPanel.refresh);
        }
    }

    // Screen height minus the top margin and the header allowance
    int panelMaxHeight(Context ctx) {
        // For example, a 1920 px height at density 2.0 gives 1920 - dp(144) = 1920 - 288 = 1632
        // px. The dp conversion is applied to the summed 144 dp, not to each term separately.
        return ctx.getResources().getDisplayMetrics().heightPixels - dp(ctx, TOP_MARGIN_DP + HEADER_ALLOWANCE_DP);
    }

    private final Switch behaviorSwitch(Context ctx, ForcedAdBehavior behavior) {
        Switch sw = new Switch(ctx);
        sw.setText(behavior.getLabel());
        // The tag is how the shared toggleListener tells which behavior a switch stands for.
        sw.setTag((Object) behavior);
        // Locale.ROOT keeps the lowercased id independent of the device language, so a constant
        // named A_B always yields debug_ad_behavior_a_b.
        String lowerCase = behavior.name().toLowerCase(Locale.ROOT);
        lowerCase.getClass();
        sw.setContentDescription("debug_ad_behavior_".concat(lowerCase));
        sw.setTextColor(AdBehaviorPanel.VALUE);
        sw.setTextSize(2, 13.0F);
        sw.setMinHeight(AdBehaviorPanel.INSTANCE.dp(ctx, 44));
        sw.setOnCheckedChangeListener(AdBehaviorPanel.toggleListener);
        return sw;
    }

    private final TextView infoLabel(Context ctx, int color) {
        TextView v = new TextView(ctx);
        v.setTextColor(color);
        v.setTextSize(2, 10.0F);
        v.setTypeface(Typeface.MONOSPACE);
        v.setPadding(0, AdBehaviorPanel.INSTANCE.dp(ctx, 4), 0, AdBehaviorPanel.INSTANCE.dp(ctx, 2));
        return v;
    }

    @SuppressLint({"ClickableViewAccessibility"})
    private final void makeDraggable(View handle, View target) {
        // Single-element arrays let the touch lambda update the start values, since captured
        // locals must be effectively final.
        float[] startTx = new float[1];
        float[] startTy = new float[1];
        float[] startRx = new float[1];
        float[] startRy = new float[1];
        handle.setOnTouchListener((v, event) -> {
            int action = event.getAction();
            // 0 = ACTION_DOWN records the start, 2 = ACTION_MOVE follows the finger
            if (action != 0) {
                if (action != 2) {
                    // Any other action returns false and leaves the translation where the last
                    // move put it.
                    return false;
                }
                // Raw screen coordinates do not shift as the panel moves. For example, start
                // translation 0, finger down at rawX 100 and moved to rawX 160 give translationX
                // 60.
                target.setTranslationX(event.getRawX() - startRx[0] + startTx[0]);
                target.setTranslationY(event.getRawY() - startRy[0] + startTy[0]);
                return true;
            }
            startTx[0] = target.getTranslationX();
            startTy[0] = target.getTranslationY();
            startRx[0] = event.getRawX();
            startRy[0] = event.getRawY();
            return true;
        });
    }

    //------------------------------------------------------------------------------------------------
    // State mirror → UI
    //------------------------------------------------------------------------------------------------
    private final void render() {
        // Each pass starts from SdkDebugHooks, so the switches catch up even when the armed
        // behavior was changed somewhere other than this panel.
        ForcedAdBehavior armed = SdkDebugHooks.INSTANCE.getArmedAdBehavior();
        for (Map.Entry<ForcedAdBehavior, Switch> entry : AdBehaviorPanel.switches.entrySet()) {
            ForcedAdBehavior forcedAdBehavior = entry.getKey();
            Switch sw = entry.getValue();
            // Only the switch matching the armed behavior is on; when NONE is armed, no switch
            // matches and all of them turn off.
            boolean shouldBeOn = (forcedAdBehavior == armed);
            if (sw.isChecked() != shouldBeOn) {
                // Listener is detached so syncing the switch does not re-arm a behavior
                sw.setOnCheckedChangeListener(null);
                sw.setChecked(shouldBeOn);
                sw.setOnCheckedChangeListener(AdBehaviorPanel.toggleListener);
            }
        }
        TextView tv = AdBehaviorPanel.stateLabel;
        if (tv != null) {
            // NONE is shown in green with its effect as normal operation; any other armed behavior
            // shows its label and effect in amber.
            tv.setText((armed == ForcedAdBehavior.NONE) ? "Current: normal — " + armed.getEffect() : "Armed: " + armed.getLabel() + " — " + armed.getEffect());
            tv.setTextColor((armed == ForcedAdBehavior.NONE) ? AdBehaviorPanel.GREEN : AdBehaviorPanel.AMBER);
        }
        List<AdUnitLoadStateSnapshot> cached;
        // A null manager or any Throwable while reading snapshots leaves cached null, which the
        // cache label then reports as SDK not initialized.
        try {
            WildlifeAdsManager wm = AdBehaviorPanel.manager;
            cached = wm != null ? WildlifeAdsManagerDebugKt.getLoadStateSnapshots(wm) : null;
        } catch (Throwable e) {
            cached = null;
        }
        List<AdUnitLoadStateSnapshot> readyCache = null;
        if (cached != null) {
            readyCache = new ArrayList<>();
            for (AdUnitLoadStateSnapshot snapshot : cached) {
                if (snapshot.isReady()) {
                    readyCache.add(snapshot);
                }
            }
        }
        TextView tv2 = AdBehaviorPanel.cacheLabel;
        if (tv2 != null) {
            String str;
            if (readyCache == null) {
                str = "SDK not initialized";
            } else {
                // Two passes count interstitial and rewarded entries, and other ad types are
                // ignored. For example, ready entries interstitial, interstitial, rewarded give
                // "cached: 2 interstitial · 1 rewarded".
                int interstitialCount = 0;
                for (AdUnitLoadStateSnapshot snapshot : readyCache) {
                    if (snapshot.getAdType() == AdType.INTERSTITIAL) {
                        interstitialCount++;
                    }
                }
                int rewardedCount = 0;
                for (AdUnitLoadStateSnapshot snapshot : readyCache) {
                    if (snapshot.getAdType() == AdType.REWARDED) {
                        rewardedCount++;
                    }
                }
                str = "cached: " + interstitialCount + " interstitial · " + rewardedCount + " rewarded";
            }
            tv2.setText(str);
        }
        TextView tv3 = AdBehaviorPanel.lastLabel;
        if (tv3 != null) {
            String last = SdkDebugHooks.INSTANCE.getLastForcedAdBehaviorOutcome();
            // A null outcome, before any has been recorded, is shown as a dash.
            tv3.setText("last: " + ((last != null) ? last : "—"));
        }
    }

    //------------------------------------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------------------------------------
    private static final CompoundButton.OnCheckedChangeListener toggleListener = (button, isChecked) -> {
        ForcedAdBehavior behavior = (ForcedAdBehavior) button.getTag();
        SdkDebugHooks.INSTANCE.setArmedAdBehavior(!isChecked ? ForcedAdBehavior.NONE : behavior);
        INSTANCE.render();
    };
    private static final int GREEN = Color.parseColor("#8BC34A");
    private static final int AMBER = Color.parseColor("#FFB74D");
    private static final int GREY = Color.parseColor("#8C8C8C");
    private static final int VALUE = Color.parseColor("#D9D9D9");

    public final int dp(Context ctx, int dp) {
        // The cast truncates: 10 dp at density 2.625 is 26.25, which becomes 26 px.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density);
    }
}
