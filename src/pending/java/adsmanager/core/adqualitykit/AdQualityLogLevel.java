/*
 * Four severities, from DEBUG up to ERROR; the logger passes one of them with every message it
 * hands to its sink.
 */
package adsmanager.core.adqualitykit;

import org.jetbrains.annotations.NotNull;

import tennis.ads.b90;
import tennis.ads.p41;

public enum AdQualityLogLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR;

    private static final p41 $ENTRIES = b90.h(values());

    @NotNull
    public static p41 getEntries() {
        return $ENTRIES;
    }
}
