/*
 * Reports the version name of the active WebView package, worked out once and cached. The static
 * initializer wraps lazyVersion in a Kotlin Lazy. The first getVersion call runs lazyVersion, then
 * the private lambda, then readVersion, and later calls return the stored string.
 */
package adsmanager.core.utils;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import org.jetbrains.annotations.NotNull;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class WebViewInfo {
    @NotNull
    public static final WebViewInfo INSTANCE = new WebViewInfo();
    @NotNull
    public static final String UNKNOWN = "unknown";
    @NotNull
    private static final Lazy version$delegate;

    private WebViewInfo() {
    }

    // Entry point used by the lazy initializer of the version.
    public static String lazyVersion() {
        return version_delegate$lambda$0();
    }

    @NotNull
    public static String getVersion() {

        return (String) version$delegate.getValue();
    }

    private static final String version_delegate$lambda$0() {

        return WebViewInfo.INSTANCE.readVersion();
    }

    private final String readVersion() {
        String versionName = null;
        // The current WebView package can only be queried from API 26. Below that, or on a null
        // package or name, or on any Throwable, UNKNOWN is returned.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
                if (webViewPackage != null) {
                    versionName = webViewPackage.versionName;
                }
            } catch (Throwable ignored) {
                // Fall back to "unknown" if the WebView package cannot be queried.
            }
        }

        return versionName != null ? versionName : "unknown";
    }

    static {
        version$delegate = LazyKt.lazy(WebViewInfo::lazyVersion);
    }
}
