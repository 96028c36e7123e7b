/*
 * Decides whether an ad falls under a block-list pattern. matchedTerm scans the patterns in list
 * order and hands each to matches. Depending on the mode, matches tests the ad's reported name by
 * case-insensitive substring or by wildcard, then falls back to an exact network comparison.
 * reportedName gives the name to show for an ad.
 */
package adsmanager.core.configuration;

import adsmanager.core.api.AdNetwork;
import adsmanager.core.mediation.WildAdInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.text.StringsKt;

/** Matches an {@link WildAdInfo} ad against `adNetworksBlockedFromStrategies` patterns. */
public final class AdNetworkBlockMatcher {
    @NotNull
    public static final AdNetworkBlockMatcher INSTANCE = new AdNetworkBlockMatcher();

    private AdNetworkBlockMatcher() {}

    /** Returns the first pattern that matches [ad], or null if none block it. */
    @Nullable
    public final String matchedTerm(@NotNull WildAdInfo ad, @NotNull List<String> terms, @NotNull NetworkMatchMode mode) {
        for (String term : terms) {
            // The first matching pattern wins, so for terms ["x", "y"] where both match, "x" is
            // returned; an empty list returns null.
            if (INSTANCE.matches(term, ad, mode)) return term;
        }
        return null;
    }

    private boolean matches(@NotNull String term, @NotNull WildAdInfo ad, @NotNull NetworkMatchMode mode) {
        String pattern = StringsKt.trim(term).toString();
        // Whitespace-only terms are trimmed to empty and never match, in either mode.
        if (pattern.length() == 0) return false;
        if (mode == NetworkMatchMode.SUBSTRING) {
            // Case-insensitive substring of the reported name or, for a known network, of its raw value.
            if (StringsKt.contains(ad.getAdNetworkName(), pattern, true)) return true;
            AdNetwork network = ad.getAdNetwork();
            if (network != AdNetwork.UNKNOWN && StringsKt.contains(network.getRawValue(), pattern, true)) return true;
        } else {
            // Wildcard pattern against the reported network name, when there is one.
            if (!ad.getAdNetworkName().isEmpty() && wildcardMatches(ad.getAdNetworkName(), pattern)) return true;
        }
        // Otherwise the pattern must name the ad's network exactly.
        AdNetwork network = AdNetwork.Companion.fromString(pattern);
        // A pattern that parses to UNKNOWN never matches here, so an ad whose network is UNKNOWN
        // can only be blocked through its reported name.
        if (network != AdNetwork.UNKNOWN && network == ad.getAdNetwork()) return true;
        return false;
    }

    // "*" stands for any run of characters; the rest is literal and case-insensitive, so "unity*"
    // matches "Unity Ads".
    private static boolean wildcardMatches(@NotNull String name, @NotNull String pattern) {
        List<String> parts = new java.util.ArrayList<>();
        for (String part : pattern.split("\\*", -1)) parts.add(java.util.regex.Pattern.quote(part));
        return java.util.regex.Pattern.compile(String.join(".*", parts), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(name).matches();
    }

    /** Reported network name; falls back to the enum's raw value when it is empty. */
    @NotNull
    public final String reportedName(@NotNull WildAdInfo ad) {
        String name = ad.getAdNetworkName();
        return name.isEmpty() ? ad.getAdNetwork().getRawValue() : name;
    }
}
