package adsmanager.core.internal;

import org.jetbrains.annotations.NotNull;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;


// Our classification verdict for the cause of a dirty view-end.
public enum ViewInterruptCause {
    /** The last recorded lifecycle signal was a move to the background. */
    PLAYER_ACTION("player_action"),
    /** The process died while in the foreground. */
    TECHNICAL("technical"),
    /** No lifecycle signal was recorded — see [ViewInterruptVerdict]. */
    UNKNOWN("unknown");

    /**
     * This is a lowercase form kept apart from the constant name, so renaming a constant leaves
     * the value unchanged.
     */
    @NotNull
    private final String stringValue;

    ViewInterruptCause(String stringValue) {
        this.stringValue = stringValue;
    }

    @NotNull
    public final String getStringValue() {
        return stringValue;
    }

    @NotNull
    public static EnumEntries getEntries() {
        return entries;
    }

    /**
     * Built once from values(), in declaration order.
     */
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
