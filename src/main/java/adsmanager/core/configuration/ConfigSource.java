/*
 * Labels where the active configuration came from, with a lowercase string from getValue such as
 * "disk_cache" for DISK_CACHE.
 */
package adsmanager.core.configuration;

import org.jetbrains.annotations.NotNull;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;


/** Where the active configuration came from.
 *
 * - [REMOTE] — config fetched from the backend.
 * - [DISK_CACHE] — a previously saved config loaded from disk.
 * - [DEFAULT] — built-in defaults only.
 */
public enum ConfigSource {
    REMOTE("remote"),
    DISK_CACHE("disk_cache"),
    DEFAULT("default");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * The string form is snake_case and differs from name(), so code that expects these strings
     * must not use the constant names.
     */
    @NotNull private final String value;

    ConfigSource(String value) {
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
