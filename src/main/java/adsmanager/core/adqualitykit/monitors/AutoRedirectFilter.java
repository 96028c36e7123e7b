/*
 * Decides, once per call, whether a URL is blocked. It compiles the configured blocklist and
 * allowlist patterns lazily and keeps the compiled lists until the configuration returns a
 * different list. blocks is the only entry point: it reads the config, recompiles whichever list
 * changed through compile, then tests the blocklist and only after that the allowlist. All four
 * list fields are shared state, guarded because blocks is synchronized.
 */
package adsmanager.core.adqualitykit.monitors;

import adsmanager.core.adqualitykit.AdQualityLogger;
import adsmanager.core.adqualitykit.config.AdQualityConfigurationProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import kotlin.Result;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

/**
 * Decides whether a redirect URL should be blocked based on the configured regex list.
 *
 * Patterns are matched with `find()` semantics (substring match). Invalid patterns are logged and
 * skipped, not thrown, so a single bad entry can't break the whole filter.
 */
public final class AutoRedirectFilter {

    @NotNull
    private final AdQualityLogger logger = new AdQualityLogger(AdQualityLogger.Component.CONFIG);

    /**
     * Raw list that the current blocklist was compiled from. It is compared with the configured
     * list on each call to decide whether to recompile.
     */
    @NotNull
    private List<String> blocklistPatterns;
    @NotNull
    private List<String> allowlistPatterns;
    /**
     * Compiled form of blocklistPatterns, in the same order, without the entries that failed to
     * compile.
     */
    @NotNull
    private List<Pattern> blocklist;
    @NotNull
    private List<Pattern> allowlist;

    /**
     * All four lists start as the same empty list, so the first call recompiles only a configured
     * list that the comparison finds different from it.
     */
    public AutoRedirectFilter() {
        EmptyList empty = EmptyList.INSTANCE;
        blocklistPatterns = empty;
        allowlistPatterns = empty;
        blocklist = empty;
        allowlist = empty;
    }

    /**
     * Builds compiled patterns in input order; an empty input gives an empty list and duplicates
     * are kept. A construction that throws becomes a Failure, which is filtered out instead of
     * being added.
     */
    private final List<Pattern> compile(List<String> patterns) {
        ArrayList<Pattern> compiled = new ArrayList<>();
        for (String raw : patterns) {
            Object result;
            try {
                result = Pattern.compile(raw, 0);
            } catch (Throwable e) {
                result = new Result.Failure(e);
            }
            if (result instanceof Result.Failure) {
                // Only the length is logged, never the pattern text.
                logger.error("ad quality ignoring a pattern that does not compile length=%d", raw.length());
                result = null;
            }
            Pattern pattern = (Pattern) result;
            if (pattern != null) {
                compiled.add(pattern);
            }
        }
        return compiled;
    }

    /**
     * @return true when the url matches the blocklist and is not rescued by the allowlist.
     * Safe to call from any thread.
     */
    public final synchronized boolean blocks(@NotNull String url, @NotNull AdQualityConfigurationProvider config) {
        // Returns before any recompiling, so list changes made while blocking is off are picked up
        // on the next enabled call.
        if (!config.isAutoRedirectBlockingEnabled()) {
            return false;
        }

        // Recompile only when the configured list changes.
        if (!Intrinsics.areEqual(config.getAutoRedirectBlocklistPatterns(), blocklistPatterns)) {
            blocklistPatterns = config.getAutoRedirectBlocklistPatterns();
            blocklist = compile(blocklistPatterns);
        }
        if (!Intrinsics.areEqual(config.getAutoRedirectAllowlistPatterns(), allowlistPatterns)) {
            allowlistPatterns = config.getAutoRedirectAllowlistPatterns();
            allowlist = compile(allowlistPatterns);
        }

        // Example: with blocklist ["track"] and allowlist ["store"], a url ending in /store/track
        // matches both and is not blocked, while one ending in /track is blocked. An empty
        // blocklist never blocks.
        boolean matchesBlocklist = false;
        for (Pattern pattern : blocklist) {
            if (pattern.matcher(url).find()) {
                matchesBlocklist = true;
                break;
            }
        }
        if (!matchesBlocklist) {
            return false;
        }

        // The allowlist is consulted only after a blocklist hit, so it can rescue a URL but can
        // never block one.
        for (Pattern pattern : allowlist) {
            if (pattern.matcher(url).find()) {
                return false;
            }
        }
        return true;
    }
}
