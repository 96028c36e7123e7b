/*
 * Watches one banner view for the webview it shows and runs a script in that page, reading once
 * more after the page finishes loading, then stops itself. start runs a first check and, unless
 * that check already finished the work, listens for the banner being attached. Attaching installs
 * a global layout listener, and every layout pass calls check again. check uses findNewWebView and
 * WebViewPages, records chosen webviews in the caller-supplied readWebViews set, and counts its
 * runs so the watcher gives up after MAX_CHECKS. stop removes both listeners and turns every later
 * callback into a no-op.
 */
package adsmanager.core.adqualitykit.monitors;

import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Reads the webview the banner is showing once its page has loaded. Re-checks on layout passes
 * and on view attach.
 */
public final class BannerPageWatcher {

    /**
     * Upper bound on check runs. The counter is raised before the test, so the thirty-first call
     * stops the watcher without looking for a webview.
     */
    public static final int MAX_CHECKS = 30;

    @NotNull
    public static final Companion Companion = new Companion();

    private int checks;
    /**
     * Webview chosen by the first successful check. It is never reset, so later checks keep
     * following it.
     */
    @Nullable
    private WebView current;
    /**
     * Tree observer that holds the layout listener, or null while none is registered. A null value
     * is also what lets an attach register one.
     */
    @Nullable
    private ViewTreeObserver observer;
    private boolean stopped;

    @NotNull
    private final View bannerView;
    /**
     * Set supplied by the caller and filled here. findNewWebView uses it to reject a loaded
     * webview that has already been read.
     */
    @NotNull
    private final Set<WebView> readWebViews;
    @NotNull
    private final Function0<String> script;
    @NotNull
    private final Function1<? super String, Unit> onResult;

    @NotNull
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    @NotNull
    private final View.OnAttachStateChangeListener attachListener;

    public BannerPageWatcher(@NotNull View bannerView, @NotNull Set<WebView> readWebViews, @NotNull Function0<String> script,
            @NotNull Function1<? super String, Unit> onResult) {
        this.bannerView = bannerView;
        this.readWebViews = readWebViews;
        this.script = script;
        this.onResult = onResult;
        layoutListener = () -> onGlobalLayout(this);
        attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Registers at most once per attachment, because a non-null observer means a
                // listener is already installed. If the tree observer is not alive, nothing is
                // registered and observer stays null so a later attach tries again. The check
                // still runs either way.
                if (!BannerPageWatcher.this.stopped && BannerPageWatcher.this.observer == null) {
                    ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
                    ViewTreeObserver attached = null;
                    if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
                        viewTreeObserver.addOnGlobalLayoutListener(BannerPageWatcher.this.layoutListener);
                        attached = viewTreeObserver;
                    }
                    BannerPageWatcher.this.observer = attached;
                    BannerPageWatcher.this.check();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // Removes the listener and clears observer, so the next attach registers on that
                // attachment's tree observer.
                ViewTreeObserver observer = BannerPageWatcher.this.observer;
                if (observer != null && observer.isAlive()) {
                    observer.removeOnGlobalLayoutListener(BannerPageWatcher.this.layoutListener);
                }
                BannerPageWatcher.this.observer = null;
            }
        };
    }

    /**
     * Static entry for a layout pass; it runs check through layoutListener$lambda$0.
     */
    public static void onGlobalLayout(BannerPageWatcher watcher) {
        layoutListener$lambda$0(watcher);
    }

    /**
     * Trace: a webview found while still loading is read at once and kept as current; a later
     * check sees it loaded, reads it again and stops. A webview found already loaded is read only
     * once, by the second branch in the same call, and then the watcher stops. When no webview
     * qualifies, the call just returns and a later layout or attach retries.
     */
    private final void check() {
        if (stopped) {
            return;
        }
        if (++checks > MAX_CHECKS) {
            stop();
            return;
        }
        WebViewPages pages = WebViewPages.INSTANCE;
        WebView web = current;
        if (web == null) {
            web = findNewWebView();
            if (web == null) {
                return;
            }
            current = web;
            // Recorded before any read, so findNewWebView, for any watcher sharing this set,
            // rejects this webview once it has loaded.
            readWebViews.add(web);
            // Reads the partly loaded page now; the read below still follows once loading
            // completes.
            if (pages.isLoading(web)) {
                pages.read(web, script.invoke(), onResult);
            }
        }

        if (!pages.isLoading(web)) {
            pages.read(web, script.invoke(), onResult);
            stop();
        }
    }

    /** The first loading webview, else the first one; null when it has loaded and was already read. */
    private final WebView findNewWebView() {
        WebViewPages pages = WebViewPages.INSTANCE;
        List<WebView> webViews = pages.collect(bannerView);
        WebView found = null;
        for (WebView webView : webViews) {
            if (pages.isLoading(webView)) {
                found = webView;
                break;
            }
        }
        if (found == null) {
            found = CollectionsKt.firstOrNull(webViews);
            if (found == null) {
                return null;
            }
        }
        // A webview picked by the loop is loading and is returned even if it is already in
        // readWebViews. Only the non-loading fallback is rejected once it has been read.
        if (!pages.isLoading(found) && readWebViews.contains(found)) {
            return null;
        }
        return found;
    }

    private static final void layoutListener$lambda$0(BannerPageWatcher watcher) {
        watcher.check();
    }

    public final void start() {
        // Checks before hooking anything, so a banner whose page has already loaded is read and
        // stopped without registering any listener.
        check();
        if (stopped) {
            return;
        }
        bannerView.addOnAttachStateChangeListener(attachListener);
        // The attach listener fires only for future attachments, so a banner that is already
        // attached is handled directly.
        if (bannerView.isAttachedToWindow()) {
            attachListener.onViewAttachedToWindow(bannerView);
        }
    }

    public final void stop() {
        // Set first, so a layout or attach callback still queued returns without doing work.
        // current and readWebViews are left as they are.
        stopped = true;
        bannerView.removeOnAttachStateChangeListener(attachListener);
        ViewTreeObserver observer = this.observer;
        if (observer != null && observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(layoutListener);
        }
        this.observer = null;
    }

    public static final class Companion {
        private Companion() {}
    }
}
