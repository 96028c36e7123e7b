/*
 * Runs a script in every webview under a fullscreen ad's root view whenever a webview's URL or
 * load state changes, until stopped. start performs a refresh, which collects the attached
 * webviews into webViews and checks them, then registers a global layout listener. Each layout
 * pass checks the known list, or every LAYOUTS_PER_REFRESH passes refreshes it first. check stores
 * in readDocuments the last state read for each webview, so the same state is not read twice.
 */
package adsmanager.core.adqualitykit.monitors;

import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Re-reads the fullscreen ad's page on layout passes when a webview's URL or load state changed.
 * Every refresh rediscovers the webviews in the hierarchy.
 */
public final class FullscreenPageWatcher {

    // Every layout event checks known webviews; the tree search runs only every
    // LAYOUTS_PER_REFRESH events.
    public static final int LAYOUTS_PER_REFRESH = 15;

    @NotNull
    public static final Companion Companion = new Companion();

    /**
     * Layout passes since the last refresh; only refresh resets it.
     */
    private int layoutsSinceRefresh;
    @Nullable
    private ViewTreeObserver observer;
    private boolean stopped;

    @NotNull
    private final View root;
    @NotNull
    private final Function0<String> script;
    @NotNull
    private final Function1<? super String, Unit> onResult;
    /**
     * Webviews from the last refresh. Detached ones stay in the list until the next refresh, but
     * check skips them.
     */
    @NotNull
    private final List<WebView> webViews;
    /**
     * Last state read for each webview. The keys are weak, so an entry does not keep a webview
     * that is otherwise unreferenced.
     */
    @NotNull
    private final WeakHashMap<WebView, Pair<String, Boolean>> readDocuments;
    @NotNull
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public FullscreenPageWatcher(@NotNull View root, @NotNull Function0<String> script, @NotNull Function1<? super String, Unit> onResult) {
        this.root = root;
        this.script = script;
        this.onResult = onResult;
        webViews = new ArrayList<>();
        readDocuments = new WeakHashMap<>();
        layoutListener = () -> onGlobalLayout(this);
    }

    public static void onGlobalLayout(FullscreenPageWatcher watcher) {
        layoutListener$lambda$0(watcher);
    }

    private final void check() {
        if (stopped) {
            return;
        }
        for (WebView web : webViews) {
            if (!web.isAttachedToWindow()) {
                continue;
            }
            // getUrl can return null, and a null URL then becomes part of the stored state.
            String url = web.getUrl();
            WebViewPages pages = WebViewPages.INSTANCE;
            Boolean loaded = !pages.isLoading(web);
            Pair<String, Boolean> state = new Pair<>(url, loaded);
            // Trace for one webview: (A, loading) is read and stored. (A, loaded) differs and the
            // stored state was not loaded, so it is read. A later (A, loading) is skipped because
            // A was already read loaded. Navigating to (B, loading) is read again.
            Pair<String, Boolean> previous = readDocuments.get(web);
            // Skip a state already read, and a URL whose loaded page was already read.
            if (Intrinsics.areEqual(previous, state)
                    || previous != null && Intrinsics.areEqual(previous.getFirst(), url) && previous.getSecond()) {
                continue;
            }
            readDocuments.put(web, state);
            pages.read(web, script.invoke(), onResult);
        }
    }

    private static final void layoutListener$lambda$0(FullscreenPageWatcher watcher) {
        // The counter is raised before the test, so the fifteenth pass after a refresh triggers
        // the next refresh, which also runs the check.
        if (++watcher.layoutsSinceRefresh >= LAYOUTS_PER_REFRESH) {
            watcher.refresh();
        } else {
            watcher.check();
        }
    }

    /**
     * Replaces the list rather than merging into it, so removed webviews drop out while
     * readDocuments keeps the history of those that remain.
     */
    private final void refresh() {
        if (stopped) {
            return;
        }
        layoutsSinceRefresh = 0;
        webViews.clear();
        CollectionsKt.addAll(webViews, WebViewPages.INSTANCE.collect(root));
        check();
    }

    public final void start() {
        // Refreshes before registering, so the current page is read without waiting for a layout
        // pass. If the tree observer is not alive, no listener is registered and this single
        // refresh is all the watcher does.
        refresh();
        ViewTreeObserver viewTreeObserver = root.getViewTreeObserver();
        ViewTreeObserver attached = null;
        if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
            attached = viewTreeObserver;
        }
        observer = attached;
    }

    public final void stop() {
        // Set first, so a pending layout callback finds the watcher stopped. readDocuments is
        // kept.
        stopped = true;
        ViewTreeObserver observer = this.observer;
        if (observer != null && observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(layoutListener);
        }
        this.observer = null;
        webViews.clear();
    }

    public static final class Companion {
        private Companion() {}
    }
}
