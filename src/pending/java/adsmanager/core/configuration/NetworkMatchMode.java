/*
 * Two match modes, EXACT and SUBSTRING, exposed in declaration order through getEntries; no
 * serializer is defined here.
 */
package adsmanager.core.configuration;

import org.jetbrains.annotations.NotNull;

import tennis.ads.b90;
import tennis.ads.p41;

public enum NetworkMatchMode {
    EXACT,
    SUBSTRING;

    private static final p41 entries = b90.h(values());

    @NotNull
    public static p41 getEntries() {
        return entries;
    }
}
