/*
 * Declares the switches and data that drive ad quality monitoring. These are a master enable flag,
 * per-feature flags for analytics, banner, WebView, overlay, navigation and redirect checks, a
 * page script for collecting URLs, regex patterns with source labels, and redirect allow and block
 * lists. The nested Companion holds defaults: a JavaScript snippet that scans a page and returns a
 * report of links and app-store references, and three regexes that each capture a dotted package
 * name. The script's package pattern is the third regex without its capture group, so every
 * PACKAGE entry it emits contains text that regex matches.
 */
package adsmanager.core.adqualitykit.config;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public interface AdQualityConfigurationProvider {
    @NotNull
    String DEFAULT_URL_EXTRACTION_SCRIPT = Companion.DEFAULT_URL_EXTRACTION_SCRIPT;

    @NotNull
    Companion COMPANION = Companion.$$INSTANCE;

    boolean isEnabled();

    boolean isAnalyticsQualitySummaryEnabled();

    boolean isAnalyticsAdvertisedAppFoundEnabled();

    boolean isAnalyticsStoreNavigationEnabled();

    boolean isBannerMonitoringEnabled();

    boolean isBannerAdNetworkSignalsEnabled();

    boolean isBannerRefreshEventsEnabled();

    boolean isWebViewMonitoringEnabled();

    boolean isBannerWebViewMonitoringEnabled();

    boolean isOverlayMonitoringEnabled();

    boolean isExternalNavigationMonitoringEnabled();

    boolean isAutoRedirectDetectionEnabled();

    boolean isAutoRedirectBlockingEnabled();

    boolean isAdvertiserReportingEnabled();

    /**
     * Script evaluated against a page to collect its URLs; DEFAULT_URL_EXTRACTION_SCRIPT is one
     * such script.
     */
    @NotNull
    String getUrlExtractionScript();

    /**
     * Each regex comes paired with the source label reported when it matches, in the same shape as
     * the Companion's default map.
     */
    @NotNull
    Map<String, String> getUrlParsingPatternsWithSources();

    @NotNull
    List<String> getAutoRedirectAllowlistPatterns();

    @NotNull
    List<String> getAutoRedirectBlocklistPatterns();

    final class Companion {
        static final Companion $$INSTANCE = new Companion();
        /**
         * An immediately invoked function whose value is the report string, or null when nothing
         * was found. It reads the top document and readable iframes nested up to three levels
         * deep, at most 20 frames in all. It records anchor hrefs as LINK for the first 100
         * anchors, script and iframe sources as SCRIPT and IFRAME among the first 50, and
         * store-link and package matches in the outer HTML (cut at 2,000,000 chars) and in window
         * globals as STORE and PACKAGE. The largest visible anchor goes first as CLICK. Entries
         * are joined with " | " and cut to 65,536 characters.
         */
        @NotNull
        public static final String DEFAULT_URL_EXTRACTION_SCRIPT = "\n(function() {\n    var urls = [];\n    var click = null, clickArea = 0;\n    var frames = 0;\n    var storePattern = /(?:play\\.google\\.com(?:\\/|%2F)store(?:\\/|%2F)apps(?:\\/|%2F)details|market(?::|%3A)(?:\\/|%2F){2}details|intent(?::|%3A)(?:\\/|%2F){2}details)(?:\\?|%3F)[^\"'\\s<>|]*/gi;\n    var packagePattern = /package_?name(?:\\\\?[\"']|&quot;)?\\s*[:=]\\s*(?:\\\\?[\"']|&quot;)[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+/gi;\n    // Templates keep their campaign, store link included, in plain data on window rather than in\n    // the markup. Only data properties are read, at every depth, so no getter or toJSON of the\n    // creative's runs (a Proxy's own traps still do). The walk is bounded by what it visits, not by\n    // what it keeps: a playable can hold a wasm heap or an asset map in a global, so binary buffers\n    // are skipped, each object or array is read up to 1000 entries and 8 levels deep, 5000 values in\n    // all, and long strings (inlined images) are cut. Only string values are kept, as \"key\":\"value\".\n    var globalsRead = 0, globalsBudget = 2000000;\n    function stringPairs(value) {\n        var pairs = [], visits = 5000, seen = new Set();\n        function walk(key, item, depth) {\n            if (--visits < 0) { return; }\n            if (typeof item === 'string') {\n                pairs.push(JSON.stringify(key) + ':' + JSON.stringify(item.length > 20000 ? item.slice(0, 20000) : item));\n                return;\n            }\n            if (item === null || typeof item !== 'object' || depth > 8) { return; }\n            if (ArrayBuffer.isView(item) || item instanceof ArrayBuffer) { return; }\n            if (typeof Node !== 'undefined' && item instanceof Node) { return; }\n            if (seen.has(item)) { return; }\n            seen.add(item);\n            var keys;\n            if (Array.isArray(item)) {\n                keys = [];\n                for (var k = 0; k < item.length && k < 1000; k++) { keys.push(String(k)); }\n            } else {\n                keys = Object.keys(item);\n            }\n            for (var i = 0; i < keys.length && i < 1000 && visits > 0; i++) {\n                var d;\n                try { d = Object.getOwnPropertyDescriptor(item, keys[i]); } catch (e) { continue; }\n                if (d && 'value' in d) { walk(keys[i], d.value, depth + 1); }\n            }\n        }\n        walk('', value, 0);\n        return pairs.join(',');\n    }\n    function readGlobals(view) {\n        if (!view) { return; }\n        var names = [];\n        try { names = Object.getOwnPropertyNames(view); } catch (e) { return; }\n        for (var i = 0; i < names.length && globalsRead < 300 && globalsBudget > 0; i++) {\n            // Any read can throw, a cross-origin frame's window among them; one property never stops the rest.\n            try {\n                var d = Object.getOwnPropertyDescriptor(view, names[i]);\n                if (!d || !('value' in d)) { continue; }\n                var v = d.value;\n                if (v === null || v === view || (typeof v !== 'object' && typeof v !== 'string')) { continue; }\n                var text = typeof v === 'string' ? v : stringPairs(v);\n                globalsRead++;\n                if (!text || text.length < 20) { continue; }\n                if (text.length > 200000) { text = text.slice(0, 200000); }\n                globalsBudget -= text.length;\n                var store = text.replace(/\\\\\\//g, '/').match(storePattern) || [];\n                for (var j = 0; j < store.length && j < 20; j++) { urls.push('STORE: ' + store[j]); }\n                var packages = text.match(packagePattern) || [];\n                for (var j = 0; j < packages.length && j < 20; j++) { urls.push('PACKAGE: ' + packages[j]); }\n            } catch (e) {}\n        }\n    }\n    function read(doc, depth) {\n        var links = doc.getElementsByTagName('a');\n        for (var i = 0; i < links.length; i++) {\n            var href = links[i].href;\n            if (!href) { continue; }\n            if (i < 100) { urls.push('LINK: ' + href); }\n            var box = links[i].getBoundingClientRect();\n            var area = box.width * box.height;\n            if (area > clickArea) { click = href; clickArea = area; }\n        }\n        var scripts = doc.getElementsByTagName('script');\n        for (var i = 0; i < scripts.length; i++) {\n            if (scripts[i].src && i < 50) { urls.push('SCRIPT: ' + scripts[i].src); }\n        }\n        var html = doc.documentElement ? doc.documentElement.outerHTML : '';\n        if (html.length > 2000000) { html = html.slice(0, 2000000); }\n        var store = html.match(storePattern) || [];\n        for (var i = 0; i < store.length && i < 50; i++) { urls.push('STORE: ' + store[i]); }\n        var packages = html.match(packagePattern) || [];\n        for (var i = 0; i < packages.length && i < 50; i++) { urls.push('PACKAGE: ' + packages[i]); }\n        readGlobals(doc.defaultView);\n        var iframes = doc.getElementsByTagName('iframe');\n        for (var i = 0; i < iframes.length; i++) {\n            if (iframes[i].src && i < 50) { urls.push('IFRAME: ' + iframes[i].src); }\n            if (depth >= 3 || ++frames > 20) { continue; }\n            var inner = null;\n            try { inner = iframes[i].contentDocument; } catch (e) {}\n            if (inner) { read(inner, depth + 1); }\n        }\n    }\n    read(document, 0);\n    if (click) { urls.unshift('CLICK: ' + click); }\n    var report = urls.join(' | ');\n    return report.length > 0 ? report.slice(0, 65536) : null;\n})();\n";
        /**
         * A dotted package name: a letter, then letters, digits or underscores, in two or more
         * segments. So "com.example.app" matches, while a bare "app" or "com.1app" does not.
         */
        @NotNull
        private static final String PACKAGE = "([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+)";
        @NotNull
        private static final Map<String, String> DEFAULT_URL_PARSING_PATTERNS = MapsKt.mapOf(new Pair<>("(?:play\\.google\\.com/store/apps/details|market://details|intent://details)\\?(?:[^\\s\"'<>|]*?(?:&amp;|&))?id=([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+)", "HTML_URL_Full"), new Pair<>("(?:[?&]|&amp;)(?:package|package_name|app_package)=([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+)", "HTML_URL_Generic"), new Pair<>("package_?name(?:\\\\?[\"']|&quot;)?\\s*[:=]\\s*(?:\\\\?[\"']|&quot;)([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+)", "HTML_ID_Pattern"));

        private Companion() {
        }

        @NotNull
        public final Map<String, String> getDEFAULT_URL_PARSING_PATTERNS() {
            return DEFAULT_URL_PARSING_PATTERNS;
        }
    }

}
