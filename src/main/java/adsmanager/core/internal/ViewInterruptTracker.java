package adsmanager.core.internal;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Tracks views that may end without a clean close (for example through a process death),
// so that such a view can be picked up again later.
public interface ViewInterruptTracker {
    /**
     * Track the view start.
     */
    boolean onViewStart(@NotNull Map<String, String> viewArgs, @NotNull String position);
    /**
     * Track the view end.
     */
    void onViewEnded();

    /**
     * Returns the interrupted view, if one is pending.
     *
     * @return an [InterruptedView] object if there was a cached interrupted view, else `null`
     */
    @Nullable
    InterruptedView drainPending();

    /**
     * Called on a lifecycle edge into the foreground.
     */
    boolean onForeground(boolean previouslyDeattaced);

    /** Called on a lifecycle edge into the background. */
    void onBackground();
}
