/*
 * Wraps a rewarded ad that is shown as HTML in a full-screen WebView dialog and reports its
 * lifecycle to a WildFullScreenAdAdapter listener. Loading and showing run as coroutines in a
 * main-dispatcher scope, and the show path ends in showPopupDialog, which builds the WebView and
 * dialog and keeps them in currentWebView and currentDialog. Page JavaScript reaches AdInterface
 * under the name "Android", and each call is posted to the UI thread. closeDialog tears down the page, resets state through clearAd, reports the close
 * and then drops adInfo, so listener and adInfo must be set before an ad is shown.
 */
package adsmanager.core.mediation.wildMediation;

import adsmanager.core.configuration.WildAdUnitConfig;
import adsmanager.core.mediation.AdUnderlayController;
import adsmanager.core.mediation.WildAdInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

public final class WildRewardedAd {
    @NotNull
    public String adId;
    @Nullable
    public WildAdInfo adInfo;
    @NotNull
    private WildAdUnitConfig config;
    @Nullable
    private WebView currentWebView;
    @Nullable
    private Dialog currentDialog;
    /**
     * Changed only through setLoaded and cleared by clearAd.
     */
    private boolean isLoaded;
    @NotNull
    private final CoroutineScope scope;
    /**
     * Public and never null-checked here, so every callback path throws if it was not set first.
     */
    public WildFullScreenAdAdapter listener;

    public WildRewardedAd(@NotNull WildAdUnitConfig config) {
        this.config = config;
        this.adId = "";
        this.scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain());
    }

    public final void loadAd() {
        // The load runs as a coroutine in this object's scope, and this method returns
        // without waiting for it.
        WildAdCoroutines.launchLoad(this.scope, this);
    }

    public final void showAd(@NotNull String placementId, @NotNull Activity activity) {
        // Showing is also asynchronous; the coroutine gets the placement and activity that
        // AdInterface later uses.
        WildAdCoroutines.launchShow(this.scope, this, placementId, activity);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void showPopupDialog(@NotNull String placementId, @NotNull Activity activity, boolean playable) {
        Activity activeActivity = AdUnderlayController.Companion.getActiveActivity();
        // Prefers the activity the underlay controller reports as active and falls back to the
        // caller's activity when there is none.
        Activity hostActivity = activeActivity == null ? activity : activeActivity;
        WebView webView = new WebView(hostActivity);
        // -1 by -1 is MATCH_PARENT in both directions, so the page fills the whole dialog.
        webView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Mode 2 is LOAD_NO_CACHE; together with clearing the cache and history, every show starts
        // from a fresh page.
        settings.setCacheMode(2);
        webView.clearCache(true);
        webView.clearHistory();
        // The bridge gets the caller's activity rather than hostActivity, so its UI-thread posts
        // go through that activity.
        webView.addJavascriptInterface(new AdInterface(placementId, activity), "Android");
        webView.setWebViewClient(new WebViewClient());
        this.currentWebView = webView;
        Dialog dialog = new Dialog(hostActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        // With cancel disabled the back key cannot close the ad; the page's closeAd call is the
        // way out through closeDialog.
        dialog.setCancelable(false);
        this.currentDialog = dialog;
        // The HTML is built from a string with a null base URL, and the playable flag picks which
        // variant is generated for adId.
        webView.loadDataWithBaseURL(null, playable ? WildHTMLAds.INSTANCE.getPlayableRewardedAd(this.adId) : WildHTMLAds.INSTANCE.getNonPlayableRewardedAd(this.adId), "text/html", "UTF-8", null);
        dialog.show();
        WildFullScreenAdAdapter wildFullScreenAdAdapter = this.listener;
        WildAdInfo wildAdInfo = this.adInfo;
        // Throws NullPointerException when adInfo is unset, after the dialog is already on screen.
        Objects.requireNonNull(wildAdInfo);
        wildFullScreenAdAdapter.onAdDisplayed(wildAdInfo);
    }

    /**
     * Forgets the dialog and WebView, marks the ad unloaded and blanks adId, but does not notify
     * the listener or touch adInfo.
     */
    public final void clearAd() {
        Dialog dialog = this.currentDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        this.currentDialog = null;
        this.currentWebView = null;
        this.isLoaded = false;
        this.adId = "";
    }

    private final void closeDialog() {
        WebView webView = this.currentWebView;
        if (webView != null) {
            // Blanking the page and removing the bridge before the reference is dropped stops the
            // old page from making further bridge calls.
            webView.loadUrl("about:blank");
            webView.removeJavascriptInterface("Android");
        }
        clearAd();
        if (webView != null) {
            webView.destroy();
        }
        WildFullScreenAdAdapter wildFullScreenAdAdapter = this.listener;
        WildAdInfo wildAdInfo = this.adInfo;
        Objects.requireNonNull(wildAdInfo);
        wildFullScreenAdAdapter.onAdClosed(wildAdInfo);
        // adInfo is cleared last, so the close callback still gets it; afterwards a late reward is
        // ignored while a late click would throw.
        this.adInfo = null;
    }

    @NotNull
    public final WildAdUnitConfig getConfig() {
        return this.config;
    }

    public final boolean isLoaded() {
        return this.isLoaded;
    }

    public final void setConfig(@NotNull WildAdUnitConfig wildAdUnitConfig) {
        this.config = wildAdUnitConfig;
    }

    public final void setListener(@NotNull WildFullScreenAdAdapter wildFullScreenAdAdapter) {
        this.listener = wildFullScreenAdAdapter;
    }

    public final void setLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }

    public final class AdInterface {

        @NotNull
        private final Activity activity;

        @NotNull
        private final String placementId;

        public AdInterface(@NotNull String placementId, @NotNull Activity activity) {
            this.placementId = placementId;
            this.activity = activity;
        }

        // Entry points run on the UI thread.
        public static void runRewardEarned(WildRewardedAd wildRewardedAd) {
            rewardEarnedOnUi(wildRewardedAd);
        }

        public static void runAdClicked(WildRewardedAd wildRewardedAd) {
            adClickedOnUi(wildRewardedAd);
        }

        public static void runCloseAd(WildRewardedAd wildRewardedAd) {
            closeAdOnUi(wildRewardedAd);
        }

        private static final void closeAdOnUi(WildRewardedAd wildRewardedAd) {
            wildRewardedAd.closeDialog();
        }

        private static final void adClickedOnUi(WildRewardedAd wildRewardedAd) {
            WildFullScreenAdAdapter wildFullScreenAdAdapter = wildRewardedAd.listener;
            WildAdInfo wildAdInfo = wildRewardedAd.adInfo;
            Objects.requireNonNull(wildAdInfo);
            wildFullScreenAdAdapter.onAdClicked(wildAdInfo);
        }

        private static final void rewardEarnedOnUi(WildRewardedAd wildRewardedAd) {
            // A null adInfo, as after closeDialog, makes a reward report a no-op instead of an
            // error.
            WildAdInfo wildAdInfo = wildRewardedAd.adInfo;
            if (wildAdInfo != null) {
                WildFullScreenAdAdapter wildFullScreenAdAdapter = wildRewardedAd.listener;
                wildFullScreenAdAdapter.onAdRewarded(wildAdInfo);
            }
        }

        @JavascriptInterface
        public final void closeAd() {
            this.activity.runOnUiThread(() -> runCloseAd(WildRewardedAd.this));
        }

        @JavascriptInterface
        public final void onAdClicked(int i) {
            this.activity.runOnUiThread(() -> runAdClicked(WildRewardedAd.this));
        }

        @JavascriptInterface
        public final void onRewardEarned() {
            this.activity.runOnUiThread(() -> runRewardEarned(WildRewardedAd.this));
        }
    }

    @NotNull
    public final String generateMockAdId() {
        // Each call returns a different id because it appends a random UUID.
        return "test-ad-" + UUID.randomUUID();
    }
}
