package adsmanager.core.internal;

import org.jetbrains.annotations.NotNull;

import tennis.core.h61;
import tennis.core.n42;

// What the evidence was when classifying — the persisted lifecycle signal the decision read.
public enum ViewInterruptSignal {
    /**
     * Every verdict from ViewInterruptClassifier pairs a cause with exactly one of these.
     */
    BACKGROUNDED("backgrounded"),
    FOREGROUND_DEATH("foreground_death"),
    NO_LIFECYCLE_RECORD("no_lifecycle_record");

    /**
     * This is a lowercase form, independent of the constant name.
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

    @NotNull
    public static h61 getEntries() {
        return entries;
    }

    private static final h61 entries = n42.g(values());
}
