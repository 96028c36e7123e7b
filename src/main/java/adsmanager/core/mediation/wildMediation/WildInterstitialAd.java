/*
 * Shows a full-screen interstitial as HTML in a WebView inside a non-cancelable dialog, and
 * reports display, click and close to its WildFullScreenAdAdapter listener. Loading and showing
 * run through WildAdCoroutines on a main-dispatcher scope. showPopupDialog builds the WebView and
 * dialog and exposes AdInterface to the page as "Android". The page closes itself by calling
 * closeAd and reports clicks through onAdClicked, and both hop to the UI thread before touching
 * views. adInfo must be set before showing and stays set until closeDialog, since the display,
 * click and close reports all require it to be non-null.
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

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

public final class WildInterstitialAd {
    public WildFullScreenAdAdapter listener;

    public WildAdInfo adInfo;

    /**
     * Dialog and WebView of the ad on screen; both are null when nothing is shown.
     */
    private Dialog currentDialog = null;

    private WebView currentWebView = null;

    private boolean isLoaded = false;
    public String adId;

    private WildAdUnitConfig config;

    public WildInterstitialAd(WildAdUnitConfig config) {
        this.config = config;
        this.adId = "";
        this.scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain());
    }

    public final void clearAd() {
        // Resets state but leaves adInfo alone, so closeDialog can still report the close after
        // calling this.
        if (this.currentDialog != null) this.currentDialog.dismiss();
        this.currentDialog = null;
        this.currentWebView = null;
        this.isLoaded = false;
        this.adId = "";
    }

    private void closeDialog() {
        // Kept in a local because clearAd nulls the field before the WebView is detached and
        // destroyed.
        WebView webView = this.currentWebView;
        if (webView != null) {
            webView.loadUrl("about:blank");
            // Removing the bridge means the blanked page can no longer call back into this object.
            webView.removeJavascriptInterface("Android");
        }
        this.clearAd();
        if (webView != null) {
            // Detaches the WebView from the dialog's view tree so destroy runs on a WebView with
            // no parent.
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
        }
        // Requires adInfo, so a second close after it was nulled throws NullPointerException.
        listener.onAdClosed(Objects.requireNonNull(this.adInfo));
        this.adInfo = null;
    }

    public final String generateMockAdId() {
        return "test-ad-" + UUID.randomUUID();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void showPopupDialog(String placementId,Activity activity) {
        Activity targetActivity = null;

        // Prefers the activity the underlay controller reports as active and falls back to the
        // caller's activity when that is null.
        targetActivity = AdUnderlayController.Companion.getActiveActivity();
        if (targetActivity==null){
            targetActivity=activity;
        }

        WebView webView = new WebView(targetActivity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        webView.setLayoutParams(params);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);


        // No cache, plus a cleared cache and history, so each show starts only from the HTML
        // passed below.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        webView.clearHistory();

        // The bridge gets the caller's activity, not targetActivity, so its runOnUiThread posts
        // through that one.
        webView.addJavascriptInterface(new AdInterface(placementId,activity), "Android");


        webView.setWebViewClient(new WebViewClient());

        this.currentWebView = webView;

        Dialog dialog = new Dialog(targetActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        // Non-cancelable, so back presses and outside taps do not close it; closeAd from the page
        // closes it.
        dialog.setCancelable(false);
          this.currentDialog = dialog;


        webView.loadDataWithBaseURL(
                null,
                WildHTMLAds.INSTANCE.getInterstitialAd(this.adId),
                "text/html",
                "UTF-8",
                null
        );

        dialog.show();
        // Reported right after the dialog is shown; throws if adInfo is null.
        listener.onAdDisplayed(Objects.requireNonNull(this.adInfo));
    }

    public final WildAdUnitConfig getConfig() {
        return this.config;
    }

    public final boolean isLoaded() {
        return this.isLoaded;
    }

    public final void loadAd() {
        WildAdCoroutines.launchLoad(this.scope, this);
    }

    public final void setConfig(@NotNull WildAdUnitConfig config) {
        this.config = config;
    }

    public final void setListener(@NotNull WildFullScreenAdAdapter listener) {
        this.listener = listener;
    }

    public final void setLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }

    private final CoroutineScope scope;

    public final void showAd( String placementId, Activity activity) {

        // The show runs as a coroutine in the same main scope as loadAd.
        WildAdCoroutines.launchShow(this.scope, this, placementId, activity);
    }



    /** Bridge exposed to the ad page's JavaScript as "Android". */
    public final class AdInterface {
        @NotNull
        private final Activity activity;
        @NotNull
        private final String placementId;

        public AdInterface(@NotNull String placementId, @NotNull Activity activity) {

            this.placementId = placementId;
            this.activity = activity;
        }

        private static final void closeDialogFromAd(WildInterstitialAd ad) {
            ad.closeDialog();
        }

        private static final void adClickedFromAd(WildInterstitialAd ad) {
            WildFullScreenAdAdapter listener = ad.listener;
            if (listener == null) {
                // Same lateinit-style check as the banner: throws when no listener was ever set.
                Intrinsics.throwUninitializedPropertyAccessException("listener");
                throw null;
            }

            listener.onAdClicked(Objects.requireNonNull(ad.adInfo));
        }

        @JavascriptInterface

        public final void closeAd() {
            this.activity.runOnUiThread(() -> closeDialogFromAd(WildInterstitialAd.this));
        }

        @JavascriptInterface

        public final void onAdClicked(int ln) {
            this.activity.runOnUiThread(() -> adClickedFromAd(WildInterstitialAd.this));
        }
    }
}
