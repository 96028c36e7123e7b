/*
 * Names the two decay curves and pairs each with the lowercase token returned by getToken.
 */
package adsmanager.core.configuration;

import org.jetbrains.annotations.NotNull;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;


/** Shape of the decay applied over time: exponential or hyperbolic. */
public enum DurationDecayShape {
    EXPONENTIAL("exponential"),
    HYPERBOLIC("hyperbolic");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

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
    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
