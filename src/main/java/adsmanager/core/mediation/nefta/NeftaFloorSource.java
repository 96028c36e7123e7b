/*
 * Lists where a request's floor came from, each paired with a lowercase string from getValue.
 * getEntries returns the constants in declaration order.
 */
package adsmanager.core.mediation.nefta;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Where the floor for a request came from. */
public enum NeftaFloorSource {
    NEFTA("nefta"),
    NEFTA_UNPRICED("nefta_unpriced"),
    FALLBACK("fallback"),
    NONE("none");

    private static final EnumEntries<NeftaFloorSource> $ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * String form distinct from name(); for example NEFTA_UNPRICED gives nefta_unpriced.
     */
    @NotNull
    private final String value;

    NeftaFloorSource(String value) {
        this.value = value;
    }

    @NotNull
    public static EnumEntries<NeftaFloorSource> getEntries() {
        return $ENTRIES;
    }

    @NotNull
    public final String getValue() {
        return value;
    }
}
