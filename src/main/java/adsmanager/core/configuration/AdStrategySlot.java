/*
 * Names the substitution slots a strategy can contain and gives the config token for each.
 */
package adsmanager.core.configuration;

import org.jetbrains.annotations.NotNull;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;


/**
 * A substitution slot inside an AdStrategy. A strategy declares the slots it has; the block maps name slots by token.
 *
 * Tokens are the config values operators type into `adNetworksBlockedFromStrategies`.
 */
public enum AdStrategySlot {
    SWAP("swap"),
    /**
     * Tokens are matched after lowercasing, so "backToBack", "backtoback" and "BACKTOBACK" all
     * name this slot in the block map.
     */
    BACK_TO_BACK("backToBack");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull private final String token;

    AdStrategySlot(String token) {
        this.token = token;
    }

    @NotNull
    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    @NotNull public final String getToken() {
        return this.token;
    }
}
