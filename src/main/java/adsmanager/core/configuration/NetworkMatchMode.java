/*
 * Two match modes, EXACT and SUBSTRING, exposed in declaration order through getEntries; no
 * serializer is defined here.
 */
package adsmanager.core.configuration;

import org.jetbrains.annotations.NotNull;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;


public enum NetworkMatchMode {
    EXACT,
    SUBSTRING;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries getEntries() {
        return entries;
    }
}
