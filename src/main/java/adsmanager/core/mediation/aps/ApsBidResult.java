/*
 * Outcomes of an APS bid attempt: a response, an error, a stall, an exception thrown by the SDK,
 * or no attempt at all. Each outcome carries a lowercase string returned by getValue.
 */
package adsmanager.core.mediation.aps;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ApsBidResult {
    RESPONSE("response"),
    ERROR("error"),
    STALLED("stalled"),
    SDK_THREW("sdk_threw"),
    NOT_ATTEMPTED("not_attempted");

    private static final EnumEntries<ApsBidResult> $ENTRIES = EnumEntriesKt.enumEntries(values());
    @NotNull
    private final String value;

    @NotNull
    public static EnumEntries<ApsBidResult> getEntries() {
        return $ENTRIES;
    }

    ApsBidResult(String value) {
        this.value = value;
    }

    @NotNull
    public final String getValue() {
        return this.value;
    }
}
