/*
 * Names the lifecycle evidence behind a classification, one constant for each branch of
 * ViewInterruptClassifier.classify.
 */
package adsmanager.core.internal;

import org.jetbrains.annotations.NotNull;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;


// What the evidence was when classifying — the persisted lifecycle signal the decision read.
public enum ViewInterruptSignal {
    BACKGROUNDED("backgrounded"),
    FOREGROUND_DEATH("foreground_death"),
    NO_LIFECYCLE_RECORD("no_lifecycle_record");

    /**
     * Lowercase snake_case label for each constant, exposed through getStringValue.
     */
    @NotNull
    private final String stringValue;

    ViewInterruptSignal(String stringValue) {
        this.stringValue = stringValue;
    }

    @NotNull
    public final String getStringValue() {
        return stringValue;
    }

    /**
     * Returns the EnumEntries list, built once from values().
     */
    @NotNull
    public static EnumEntries getEntries() {
        return entries;
    }

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
