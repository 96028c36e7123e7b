/*
 * Lists the possible outcomes of an insight request, each with a lowercase string from getValue,
 * and getEntries keeps declaration order.
 */
package adsmanager.core.mediation.nefta;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** The outcomes of an insight request. */
public enum NeftaInsightResult {
    PRICED("priced"),
    UNPRICED("unpriced"),
    NO_INSIGHT("no_insight"),
    TIMEOUT("timeout");

    private static final EnumEntries<NeftaInsightResult> $ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * String form distinct from name(); for example NO_INSIGHT gives no_insight.
     */
    @NotNull
    private final String value;

    NeftaInsightResult(String value) {
        this.value = value;
    }

    @NotNull
    public static EnumEntries<NeftaInsightResult> getEntries() {
        return $ENTRIES;
    }

    @NotNull
    public final String getValue() {
        return value;
    }
}
