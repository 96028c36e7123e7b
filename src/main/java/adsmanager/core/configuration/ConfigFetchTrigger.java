/*
 * Names the events that can start a configuration fetch, each with a lowercase snake_case string
 * returned by getValue.
 */
package adsmanager.core.configuration;

import org.jetbrains.annotations.NotNull;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;


/**
 * What caused a configuration fetch.
 */
public enum ConfigFetchTrigger {
    INIT("init"),
    RECOVERY("recovery"),
    PLAYER_CHANGE("player_change"),
    PARAMS_CHANGE("params_change"),
    FOREGROUND("foreground");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * The string form of a trigger, such as "player_change" for PLAYER_CHANGE; it differs from
     * name(), which returns the uppercase constant name.
     */
    @NotNull private final String value;

    ConfigFetchTrigger(String value) {
        this.value = value;
    }

    @NotNull public final String getValue() {
        return this.value;
    }

    @NotNull
    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
