/*
 * Supplies the fixed, built-in answers for the ad quality settings. Both auto-redirect pattern
 * lists are empty. URL parsing patterns come from the interface's companion defaults. A JavaScript
 * snippet gathers link, script, iframe, store-URL and package-name evidence from an ad page into
 * one text report. The boolean flags turn on the WebView, external-navigation, banner WebView,
 * banner refresh, banner network-signal and analytics features. They turn off auto-redirect
 * detection and blocking, overlay monitoring, banner monitoring and advertiser reporting. No state
 * is kept, so every call returns the same value.
 */
package adsmanager.core.adqualitykit.config;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.EmptyList;

public class DefaultAdQualityConfigurationProvider implements AdQualityConfigurationProvider {
    /**
     * Empty allowlist: no URL pattern is exempted by default.
     */
    @Override
    @NotNull
    public List<String> getAutoRedirectAllowlistPatterns() {
        return EmptyList.INSTANCE;
    }

    /**
     * Empty blocklist: no URL pattern is named for blocking by default.
     */
    @Override
    @NotNull
    public List<String> getAutoRedirectBlocklistPatterns() {
        return EmptyList.INSTANCE;
    }

    /**
     * The script is one self-invoking function expression, so evaluating it yields its return
     * value. That value is either a report string capped at 65536 characters or null when nothing
     * was found.
     */
    @Override
    @NotNull
    public String getUrlExtractionScript() {
        // Report entries are tagged LINK, SCRIPT, STORE, PACKAGE, IFRAME or CLICK and joined with
        // " | ". CLICK is the href of the anchor with the largest on-screen box across all frames
        // read, and it is placed first. Same-origin iframes are read recursively up to depth 3 and
        // 20 frames in total. Globals share a cap of 300 values and 2,000,000 characters across
        // every frame. Escaped "\/" sequences are unescaped before store matching. The index
        // limits count elements, so an anchor without an href still uses up one of the first 100
        // LINK slots.
        return "\n(function() {\n    var urls = [];\n    var click = null, clickArea = 0;\n    var frames = 0;\n    var storePattern = /(?:play\\.google\\.com(?:\\/|%2F)store(?:\\/|%2F)apps(?:\\/|%2F)details|market(?::|%3A)(?:\\/|%2F){2}details|intent(?::|%3A)(?:\\/|%2F){2}details)(?:\\?|%3F)[^\"'\\s<>|]*/gi;\n    var packagePattern = /package_?name(?:\\\\?[\"']|&quot;)?\\s*[:=]\\s*(?:\\\\?[\"']|&quot;)[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+/gi;\n    // Templates keep their campaign, store link included, in plain data on window rather than in\n    // the markup. Only data properties are read, at every depth, so no getter or toJSON of the\n    // creative's runs (a Proxy's own traps still do). The walk is bounded by what it visits, not by\n    // what it keeps: a playable can hold a wasm heap or an asset map in a global, so binary buffers\n    // are skipped, each object or array is read up to 1000 entries and 8 levels deep, 5000 values in\n    // all, and long strings (inlined images) are cut. Only string values are kept, as \"key\":\"value\".\n    var globalsRead = 0, globalsBudget = 2000000;\n    function stringPairs(value) {\n        var pairs = [], visits = 5000, seen = new Set();\n        function walk(key, item, depth) {\n            if (--visits < 0) { return; }\n            if (typeof item === 'string') {\n                pairs.push(JSON.stringify(key) + ':' + JSON.stringify(item.length > 20000 ? item.slice(0, 20000) : item));\n                return;\n            }\n            if (item === null || typeof item !== 'object' || depth > 8) { return; }\n            if (ArrayBuffer.isView(item) || item instanceof ArrayBuffer) { return; }\n            if (typeof Node !== 'undefined' && item instanceof Node) { return; }\n            if (seen.has(item)) { return; }\n            seen.add(item);\n            var keys;\n            if (Array.isArray(item)) {\n                keys = [];\n                for (var k = 0; k < item.length && k < 1000; k++) { keys.push(String(k)); }\n            } else {\n                keys = Object.keys(item);\n            }\n            for (var i = 0; i < keys.length && i < 1000 && visits > 0; i++) {\n                var d;\n                try { d = Object.getOwnPropertyDescriptor(item, keys[i]); } catch (e) { continue; }\n                if (d && 'value' in d) { walk(keys[i], d.value, depth + 1); }\n            }\n        }\n        walk('', value, 0);\n        return pairs.join(',');\n    }\n    function readGlobals(view) {\n        if (!view) { return; }\n        var names = [];\n        try { names = Object.getOwnPropertyNames(view); } catch (e) { return; }\n        for (var i = 0; i < names.length && globalsRead < 300 && globalsBudget > 0; i++) {\n            // Any read can throw, a cross-origin frame's window among them; one property never stops the rest.\n            try {\n                var d = Object.getOwnPropertyDescriptor(view, names[i]);\n                if (!d || !('value' in d)) { continue; }\n                var v = d.value;\n                if (v === null || v === view || (typeof v !== 'object' && typeof v !== 'string')) { continue; }\n                var text = typeof v === 'string' ? v : stringPairs(v);\n                globalsRead++;\n                if (!text || text.length < 20) { continue; }\n                if (text.length > 200000) { text = text.slice(0, 200000); }\n                globalsBudget -= text.length;\n                var store = text.replace(/\\\\\\//g, '/').match(storePattern) || [];\n                for (var j = 0; j < store.length && j < 20; j++) { urls.push('STORE: ' + store[j]); }\n                var packages = text.match(packagePattern) || [];\n                for (var j = 0; j < packages.length && j < 20; j++) { urls.push('PACKAGE: ' + packages[j]); }\n            } catch (e) {}\n        }\n    }\n    function read(doc, depth) {\n        var links = doc.getElementsByTagName('a');\n        for (var i = 0; i < links.length; i++) {\n            var href = links[i].href;\n            if (!href) { continue; }\n            if (i < 100) { urls.push('LINK: ' + href); }\n            var box = links[i].getBoundingClientRect();\n            var area = box.width * box.height;\n            if (area > clickArea) { click = href; clickArea = area; }\n        }\n        var scripts = doc.getElementsByTagName('script');\n        for (var i = 0; i < scripts.length; i++) {\n            if (scripts[i].src && i < 50) { urls.push('SCRIPT: ' + scripts[i].src); }\n        }\n        var html = doc.documentElement ? doc.documentElement.outerHTML : '';\n        if (html.length > 2000000) { html = html.slice(0, 2000000); }\n        var store = html.match(storePattern) || [];\n        for (var i = 0; i < store.length && i < 50; i++) { urls.push('STORE: ' + store[i]); }\n        var packages = html.match(packagePattern) || [];\n        for (var i = 0; i < packages.length && i < 50; i++) { urls.push('PACKAGE: ' + packages[i]); }\n        readGlobals(doc.defaultView);\n        var iframes = doc.getElementsByTagName('iframe');\n        for (var i = 0; i < iframes.length; i++) {\n            if (iframes[i].src && i < 50) { urls.push('IFRAME: ' + iframes[i].src); }\n            if (depth >= 3 || ++frames > 20) { continue; }\n            var inner = null;\n            try { inner = iframes[i].contentDocument; } catch (e) {}\n            if (inner) { read(inner, depth + 1); }\n        }\n    }\n    read(document, 0);\n    if (click) { urls.unshift('CLICK: ' + click); }\n    var report = urls.join(' | ');\n    return report.length > 0 ? report.slice(0, 65536) : null;\n})();\n";
    }

    /**
     * The patterns are not built here; they are the defaults held on the
     * AdQualityConfigurationProvider companion.
     */
    @Override
    @NotNull
    public Map<String, String> getUrlParsingPatternsWithSources() {
        return AdQualityConfigurationProvider.COMPANION.getDEFAULT_URL_PARSING_PATTERNS();
    }

    @Override
    public boolean isAdvertiserReportingEnabled() {
        // Advertiser reporting stays off by default.
        return false;
    }

    @Override
    public boolean isAnalyticsAdvertisedAppFoundEnabled() {
        return true;
    }

    @Override
    public boolean isAnalyticsQualitySummaryEnabled() {
        return true;
    }

    @Override
    public boolean isAnalyticsStoreNavigationEnabled() {
        return true;
    }

    /**
     * Blocking is off, and detection below is off as well, so with the default settings no
     * redirect is flagged or blocked.
     */
    @Override
    public boolean isAutoRedirectBlockingEnabled() {
        return false;
    }

    @Override
    public boolean isAutoRedirectDetectionEnabled() {
        return false;
    }

    @Override
    public boolean isBannerAdNetworkSignalsEnabled() {
        return true;
    }

    /**
     * Banner monitoring is off even though the banner WebView, refresh and network-signal flags
     * are on.
     */
    @Override
    public boolean isBannerMonitoringEnabled() {
        return false;
    }

    @Override
    public boolean isBannerRefreshEventsEnabled() {
        return true;
    }

    @Override
    public boolean isBannerWebViewMonitoringEnabled() {
        return true;
    }

    /**
     * Master switch for the kit, on by default.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isExternalNavigationMonitoringEnabled() {
        return true;
    }

    /**
     * Overlay monitoring is off by default.
     */
    @Override
    public boolean isOverlayMonitoringEnabled() {
        return false;
    }

    @Override
    public boolean isWebViewMonitoringEnabled() {
        return true;
    }
}
