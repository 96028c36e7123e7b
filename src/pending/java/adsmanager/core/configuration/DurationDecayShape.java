/*
 * Names the two decay curves and pairs each with the lowercase token returned by getToken.
 */
package adsmanager.core.configuration;

import org.jetbrains.annotations.NotNull;

import tennis.ads.EnumEntriesFactory;
import tennis.ads.EnumEntryList;

/** Shape of the decay applied over time: exponential or hyperbolic. */
public enum DurationDecayShape {
    EXPONENTIAL("exponential"),
    HYPERBOLIC("hyperbolic");

    private static final EnumEntryList ENTRIES = EnumEntriesFactory.enumEntries(values());

    /**
     * The token is the lowercase form of the constant name, such as "hyperbolic" for HYPERBOLIC,
     * and is distinct from name().
     */
    @NotNull private final String token;

    DurationDecayShape(String token) {
        this.token = token;
    }

    @NotNull public final String getToken() {
        return this.token;
    }

    @NotNull
    public static EnumEntryList getEntries() {
        return ENTRIES;
    }
}
