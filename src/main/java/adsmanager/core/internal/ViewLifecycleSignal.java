/*
 * The two lifecycle edges the tracker records. ViewInterruptClassifier compares the stored signal
 * string against these exact constant names.
 */
package adsmanager.core.internal;

import org.jetbrains.annotations.NotNull;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;


// A lifecycle edge recorded for the interrupted-view tracker.
public enum ViewLifecycleSignal {
    FOREGROUND,
    BACKGROUNDED;

    @NotNull
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
