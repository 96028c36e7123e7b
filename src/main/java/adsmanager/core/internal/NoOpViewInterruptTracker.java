/*
 * Provides one shared ViewInterruptTracker that tracks nothing: view start and foreground report
 * false, drainPending returns null, and the end and background calls do nothing, so callers can
 * hold it in place of a real tracker.
 */
package adsmanager.core.internal;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NoOpViewInterruptTracker implements ViewInterruptTracker {

    @NotNull
    public static final NoOpViewInterruptTracker INSTANCE = new NoOpViewInterruptTracker();

    private NoOpViewInterruptTracker() {}

    @Override
    public void onViewEnded() {}

    @Override
    public boolean onViewStart(@NotNull Map<String, String> attributes, @NotNull String viewId) {
        return false;
    }

    @Override
    public boolean onForeground(boolean emitPending) {
        return false;
    }

    @Override
    public void onBackground() {}

    @Override
    public @Nullable InterruptedView drainPending() {
        return null;
    }

}
