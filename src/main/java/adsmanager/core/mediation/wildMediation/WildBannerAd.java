/*
 * Shows a banner as an HTML page inside a WebView, which sits in a FrameLayout that callers can
 * place on screen, and reports clicks back to its WildBannerAdapter listener. initBanner rebuilds
 * the WebView from the HTML for the configured ad unit id, and clearAd tears it down and resets
 * adInfo and the loaded flag. Loading and auto-refresh run as coroutines on the main dispatcher
 * through WildAdCoroutines. load uses the scope made at construction, while auto-refresh gets its
 * own scope and job so it can be cancelled and restarted separately. The listener must be set
 * before a click arrives while adInfo is set, or getListener throws.
 */
package adsmanager.core.mediation.wildMediation;

import adsmanager.core.api.BannerSize;
import adsmanager.core.configuration.WildAdUnitConfig;
import adsmanager.core.mediation.WildAdInfo;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

public final class WildBannerAd {
    private final Context context;

    /**
     * Set by the adapter right after construction and read through getListener, which throws while
     * it is still null.
     */
    public WildBannerAdapter listener;

    /**
     * Clicks are reported only while this is non-null, and clearAd resets it to null.
     */
    public WildAdInfo adInfo;
    public String adId;

    /**
     * Container handed out by getBannerView; initBanner swaps its child WebView and clearAd
     * removes it.
     */
    private FrameLayout bannerView;

    private boolean isLoaded;

    private final WildAdUnitConfig config;

    /**
     * Job and scope for auto-refresh; both are null while paused, and pauseAutoRefresh cancels and
     * nulls them together.
     */
    private Job autoRefreshJob;
    public CoroutineScope autoRefreshScope;

    public WildBannerAd(WildAdUnitConfig config, Context context) {
        this.config = config;
        this.context = context;
        this.adId = "";
        this.bannerView = new FrameLayout(context);
        // Main-dispatcher scope used by load; pauseAutoRefresh never cancels it, so a load in
        // flight is not stopped by a pause.
        this.scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain());
    }

    public final String generateMockAdId() {
        return "test-ad-" + UUID.randomUUID();
    }

    public final void initBanner(final BannerSize dim) {
        // Empties the container so it holds only the WebView built below.
        this.bannerView.removeAllViews();

        final WebView webView = new WebView(context);
        // The tag lets clearAd find this WebView again without a field pointing to it.
        webView.setTag("banner_webview");

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        webView.setLayoutParams(params);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        webView.setBackgroundColor(Color.TRANSPARENT);

        // The base URL is null, and the HTML comes from WildHTMLAds keyed on the config's ad unit
        // id.
        webView.loadDataWithBaseURL(
                null,
                WildHTMLAds.INSTANCE.getBannerAd(this.config.getAdUnitId()),
                "text/html",
                "UTF-8",
                null
        );

        this.bannerView.addView(webView);

        // Clicks are caught both on the container and on touch-up inside the WebView, and both
        // paths go through onBannerClicked.
        this.bannerView.setOnClickListener(view -> onBannerClicked(this, view));
        webView.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                onBannerClicked(this, view);
            }
            // Returning false leaves the touch unconsumed, so the WebView still handles it for the
            // page.
            return false;
        });
    }

    /**
     * Reports a click only while adInfo is set; otherwise the click is ignored and getListener is
     * never called.
     */
    private static final void onBannerClicked(WildBannerAd ad, View view) {
        WildAdInfo adInfo = ad.adInfo;
        if (adInfo != null) {
            ad.getListener().onAdClicked(adInfo);
        }
    }

    public final void clearAd() {

        // Found by the tag set in initBanner; null when no banner was built or it was already
        // cleared.
        WebView webView = this.bannerView.findViewWithTag("banner_webview");
        if (webView != null) {
            // Replaces the page with a blank one before the WebView is destroyed.
            webView.loadUrl("about:blank");
            webView.destroy();
        }

        this.bannerView.removeAllViews();
        this.adInfo = null;
        this.isLoaded = false;
    }

    @NotNull
    public final FrameLayout getBannerView() {
        return this.bannerView;
    }

    public final void setBannerView(@NotNull FrameLayout bannerView) {
        this.bannerView = bannerView;
    }

    @NotNull
    public final WildAdUnitConfig getConfig() {
        return this.config;
    }

    @NotNull
    public final WildBannerAdapter getListener() {
        WildBannerAdapter listener = this.listener;
        if (listener == null) {
            // Kotlin-style lateinit check that throws UninitializedPropertyAccessException naming
            // the property; the throw null after it is never reached.
            Intrinsics.throwUninitializedPropertyAccessException("listener");
            throw null;
        }

        return listener;
    }

    public final void setListener(@NotNull WildBannerAdapter listener) {
        this.listener = listener;
    }

    public final boolean isLoaded() {
        return this.isLoaded;
    }

    public final void setLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }

    private CoroutineScope scope;

    public final void load() {
        // Runs in the construction-time scope, not autoRefreshScope.
        WildAdCoroutines.launchLoad(this.scope, this);
    }

    public final void pauseAutoRefresh() {
        Job autoRefreshJob = this.autoRefreshJob;
        if (autoRefreshJob != null) {
            // Cancels the job, then the whole scope, so any other coroutine launched in that scope
            // stops as well.
            autoRefreshJob.cancel((java.util.concurrent.CancellationException) null);
        }

        this.autoRefreshJob = null;
        CoroutineScope autoRefreshScope = this.autoRefreshScope;
        if (autoRefreshScope != null) {
            CoroutineScopeKt.cancel(autoRefreshScope, null);
        }

        this.autoRefreshScope = null;
    }

    public final void resumeAutoRefresh() {
        // Call this after pauseAutoRefresh. Each call first cancels any earlier job and scope,
        // then replaces both fields.
        pauseAutoRefresh();
        // The new scope is assigned inside the argument list, so the field is already set when
        // launchAutoRefresh runs.
        this.autoRefreshJob = WildAdCoroutines.launchAutoRefresh(
                this.autoRefreshScope = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()),
                this);
    }
}
