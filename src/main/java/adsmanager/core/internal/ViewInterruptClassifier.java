/*
 * Maps the lifecycle signal stored with an interrupted view to a verdict that pairs a cause with
 * the evidence that was read.
 */
package adsmanager.core.internal;

import org.jetbrains.annotations.NotNull;
import kotlin.jvm.internal.Intrinsics;


// Classifies a dirty view-end from the last persisted lifecycle signal.
public final class ViewInterruptClassifier {

    public static final ViewInterruptClassifier INSTANCE = new ViewInterruptClassifier();

    private ViewInterruptClassifier() {}

    @NotNull
    public static ViewInterruptVerdict classify(@NotNull InterruptedView view) {
        String signal = view.getSignal();
        // Matching is exact and case-sensitive against the ViewLifecycleSignal constant names.
        if (Intrinsics.areEqual(signal, "BACKGROUNDED")) {
            return new ViewInterruptVerdict(ViewInterruptCause.PLAYER_ACTION, ViewInterruptSignal.BACKGROUNDED);
        } else if (Intrinsics.areEqual(signal, "FOREGROUND")) {
            // Foreground death mid-view.
            return new ViewInterruptVerdict(ViewInterruptCause.TECHNICAL, ViewInterruptSignal.FOREGROUND_DEATH);
        }
        // A null signal or any other string falls through to UNKNOWN with NO_LIFECYCLE_RECORD.
        return new ViewInterruptVerdict(ViewInterruptCause.UNKNOWN, ViewInterruptSignal.NO_LIFECYCLE_RECORD);
    }
}
