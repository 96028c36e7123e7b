package adsmanager.core.internal;

import org.jetbrains.annotations.NotNull;

import tennis.core.h61;
import tennis.core.n42;

// A lifecycle edge recorded for the interrupted-view tracker.
public enum ViewLifecycleSignal {
    /**
     * ViewInterruptClassifier matches these names as literal strings, so keep the two in step.
     */
    FOREGROUND,
    BACKGROUNDED;

    @NotNull
    public static h61 getEntries() {
        return $ENTRIES;
    }

    private static final h61 $ENTRIES = n42.g(values());
}
