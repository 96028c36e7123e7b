/*
 * Lists the possible outcomes of an insight request, each with a lowercase string from getValue,
 * and getEntries keeps declaration order.
 */
package adsmanager.core.mediation.nefta;

import org.jetbrains.annotations.NotNull;

import tennis.ads.EnumEntriesSupport;
import tennis.ads.EnumEntryList;

/** The outcomes of an insight request. */
public enum NeftaInsightResult {
    PRICED("priced"),
    UNPRICED("unpriced"),
    NO_INSIGHT("no_insight"),
    TIMEOUT("timeout");

    private static final EnumEntryList $ENTRIES = EnumEntriesSupport.entriesOf(values());
    /**
     * String form distinct from name(); for example NO_INSIGHT gives no_insight.
     */
    @NotNull
    private final String value;

    NeftaInsightResult(String value) {
        this.value = value;
    }

    @NotNull
    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }

    @NotNull
    public final String getValue() {
        return value;
    }
}
