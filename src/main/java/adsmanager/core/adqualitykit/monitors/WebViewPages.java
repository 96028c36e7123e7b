/*
 * Shared helpers for finding and reading the webviews under a view. collect walks the hierarchy
 * with limits on depth and on views visited, and isLoading classifies pages by progress. read runs
 * a script in a page and forwards a non-trivial result, and decodeJsonString turns a JSON string
 * literal back into text. Both watchers use collect and isLoading to choose webviews and read to
 * obtain page data.
 */
package adsmanager.core.adqualitykit.monitors;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/**
 * Page-level webview helpers shared by banner and fullscreen monitoring.
 */
public final class WebViewPages {

    /**
     * Limits for collect: views more than MAX_DEPTH levels below the root, and any visit after
     * MAX_VIEWS, are not examined.
     */
    private static final int MAX_DEPTH = 64;
    private static final int MAX_VIEWS = 2000;

    @NotNull
    public static final WebViewPages INSTANCE = new WebViewPages();

    private WebViewPages() {}

    /**
     * Passes a script result to onResult, via read$lambda$0, only when the result carries content.
     */
    public static void deliverResult(String result, Function1<? super String, Unit> onResult) {
        read$lambda$0(onResult, result);
    }

    private static final void collect$walk(Ref.IntRef counter, List<WebView> out, View view, int depth) {
        // The counter is shared by the whole walk and counts every view visited, not only
        // webviews. A tree of more than 2000 views is therefore searched only partly, in
        // depth-first child order.
        if (counter.element++ >= MAX_VIEWS || depth > MAX_DEPTH) {
            return;
        }
        // A webview's own children are never descended into, and a detached webview is skipped.
        if (view instanceof WebView) {
            if (view.isAttachedToWindow()) {
                out.add((WebView) view);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = group.getChildAt(i);
                if (child != null) {
                    collect$walk(counter, out, child, depth + 1);
                }
            }
        }
    }

    private static final void read$lambda$0(Function1<? super String, Unit> onResult, String result) {
        // Drops null, the text null, and anything of two characters or fewer, such as "" or {} or
        // [].
        if (result != null && result.length() > 2 && !result.equals("null")) {
            onResult.invoke(result);
        }
    }

    /** Attached webviews in the tree under the given view. */
    @NotNull
    public final List<WebView> collect(@NotNull View root) {
        ArrayList<WebView> out = new ArrayList<>();
        collect$walk(new Ref.IntRef(), out, root, 0);
        return out;
    }

    /** Decodes a quoted JSON string literal; null when the value is not one. */
    @Nullable
    public final String decodeJsonString(@Nullable String json) {
        // Both ends must be a double quote, so a lone quote character fails the length test.
        if (json == null || json.length() < 2 || json.charAt(0) != '"' || json.charAt(json.length() - 1) != '"') {
            return null;
        }
        // Example: the literal "a\tb" decodes to a, a tab, then b.
        StringBuilder builder = new StringBuilder(json.length());
        int i = 1;
        while (i < json.length() - 1) {
            char c = json.charAt(i);
            // A backslash directly before the closing quote has no escape partner and is copied as
            // is. Known letters map to control characters; any other escaped char, such as a
            // quote, backslash or slash, is copied literally.
            if (c == '\\' && i + 1 < json.length() - 1) {
                char escaped = json.charAt(i + 1);
                switch (escaped) {
                    case 'b':
                        builder.append('\b');
                        break;
                    case 'f':
                        builder.append('\f');
                        break;
                    case 'n':
                        builder.append('\n');
                        break;
                    case 'r':
                        builder.append('\r');
                        break;
                    case 't':
                        builder.append('\t');
                        break;
                    case 'u':
                        // The escape spans six chars, hence the extra four skipped. If the digits
                        // do not parse, the whole escape is dropped; if too few chars remain, only
                        // the backslash and u are skipped.
                        if (i + 5 < json.length()) {
                            Number code = StringsKt.toIntOrNull(json.substring(i + 2, i + 6), 16);
                            if (code != null) {
                                builder.append((char) code.intValue());
                            }
                            i += 4;
                        }
                        break;
                    default:
                        builder.append(escaped);
                        break;
                }
                i += 2;
                continue;
            }
            builder.append(c);
            i++;
        }
        return builder.toString();
    }

    /** Progress below 100 means the page is still loading. */
    public final boolean isLoading(@NotNull WebView web) {
        return web.getProgress() < 100;
    }

    /**
     * Any exception from evaluateJavascript is swallowed, and onResult is never called for that
     * read. Otherwise the result arrives later, asynchronously, through deliverResult.
     */
    public final void read(@NotNull WebView web, @NotNull String script, @NotNull Function1<? super String, Unit> onResult) {
        try {
            web.evaluateJavascript(script, result -> deliverResult(result, onResult));
        } catch (Throwable e) {
            // Evaluation failures are ignored.
        }
    }
}
