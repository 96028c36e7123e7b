/*
 * Lists the reasons a load can be started, each carrying the lowercase snake_case string that
 * getValue returns.
 */
package adsmanager.core.internal;

import org.jetbrains.annotations.NotNull;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;


public enum LoadTrigger {
    INITIALIZATION("initialization"),
    PHASED_INITIAL("phased_initial"),
    RETRY_AFTER_FAILURE("retry_after_failure"),
    RELOAD_AFTER_CLOSE("reload_after_close"),
    RELOAD_AFTER_DISPLAY_FAILURE("reload_after_display_failure"),
    CACHE_MISS("cache_miss"),
    EXPLICIT("explicit"),
    MANUAL_CACHE_START("manual_cache_start"),
    CONFIG_CHANGE("config_change"),
    APP_FOREGROUND("app_foreground"),
    EXPIRED_RELOAD("expired_reload"),
    RELOAD_AFTER_EXPIRY_FAILURE("reload_after_expiry_failure"),
    RELOAD_AFTER_CREATIVE_BLOCK("reload_after_creative_block"),
    NEFTA_TRACK_RELEASED("nefta_track_released"),
    NEFTA_TRACK_COOLDOWN("nefta_track_cooldown"),
    NEFTA_SLOT_RELEASED("nefta_slot_released");

    /**
     * Returns the list built once from values(), in declaration order, so callers do not get a
     * fresh array on each call.
     */
    @NotNull
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    @NotNull public final String getValue() {
        return this.value;
    }

    /**
     * Declared after the constants, so values() already holds all of them when this static
     * initializer runs.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull private final String value;

    LoadTrigger(String value) {
        this.value = value;
    }
}
