/*
 * Names the Nefta track a request belongs to, optimized or backfill, each with a lowercase string
 * from getValue; getEntries keeps declaration order.
 */
package adsmanager.core.mediation.nefta;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** The Nefta track a request belongs to. */
public enum NeftaTrack {
    OPTIMIZED("optimized"),
    BACKFILL("backfill");

    private static final EnumEntries<NeftaTrack> $ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * String form distinct from name(); for example BACKFILL gives backfill.
     */
    @NotNull
    private final String value;

    NeftaTrack(String value) {
        this.value = value;
    }

    @NotNull
    public static EnumEntries<NeftaTrack> getEntries() {
        return $ENTRIES;
    }

    @NotNull
    public final String getValue() {
        return value;
    }
}
