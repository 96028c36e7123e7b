/*
 * Tracks banner load state across pause and resume to decide whether resuming should also start a
 * new load. onPause records that a resume is owed. onLoadSettled consumes that record and, when
 * the guard is enabled and the banner is attached, answers RESUME after success or RESUME_AND_LOAD
 * after failure. All methods are synchronized on the instance.
 */
package adsmanager.core.mediation.max;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public final class MaxBannerRefreshGuard {
    private boolean loadInFlight;
    private boolean lastLoadFailed;
    private boolean resumeOwed;
    private final boolean enabled;

    public MaxBannerRefreshGuard(boolean enabled) {
        this.enabled = enabled;
    }

    public enum SettleAction {
        NONE, RESUME, RESUME_AND_LOAD;

        private static final EnumEntries<SettleAction> $ENTRIES = EnumEntriesKt.enumEntries(values());

        @NotNull
        public static EnumEntries<SettleAction> getEntries() {
            return $ENTRIES;
        }
    }

    public final synchronized void reset() {
        loadInFlight = false;
        lastLoadFailed = false;
        resumeOwed = false;
    }

    public final synchronized void onLoadStarted() {
        loadInFlight = true;
    }

    @NotNull
    public final synchronized SettleAction onLoadSettled(boolean success, boolean attached) {
        loadInFlight = false;
        lastLoadFailed = !success;
        // The owed flag is cleared even when the method returns NONE, so one pause is answered by
        // at most one settle.
        boolean owed = resumeOwed;
        resumeOwed = false;
        if (!enabled || !owed || !attached) return SettleAction.NONE;
        if (success) {
            return SettleAction.RESUME;
        } else {
            return SettleAction.RESUME_AND_LOAD;
        }
    }

    public final synchronized boolean shouldLoadOnResume() {
        // A reload is asked for only after a failed load with no other load running. For example,
        // if the last load failed but a new one has started, the answer is false.
        return enabled && lastLoadFailed && !loadInFlight;
    }

    public final synchronized void onPause() {
        resumeOwed = true;
    }
}
