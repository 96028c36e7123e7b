/*
 * Keeps weak references to the resumed activities in the order they resumed, so topResumed gives
 * the newest one that is still alive and not paused. A resume first removes that activity's old
 * entry and then adds it at the end, so each activity has at most one entry. After that, every
 * resume listener is called with the activity. Pause, resume and topResumed each drop entries
 * whose activity has been collected.
 */
package adsmanager.core.adqualitykit.monitors;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Keeps weak references to the activities that are currently resumed, the last one to resume on top,
 * and tells listeners when an activity resumes.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Oldest resume first, newest last, so the last live entry is the top.
     */
    @NotNull
    private final List<WeakReference<Activity>> resumed = new ArrayList<>();

    /**
     * Matches this activity's entry and also any cleared entry, so one removeAll both unlists the
     * activity and prunes the list.
     */
    private static boolean isPausedEntryMatch(@NotNull final Activity activity, final WeakReference entry) {
        return entry.get() == null || entry.get() == activity;
    }

    private static boolean isResumedEntryMatch(@NotNull final Activity activity, final WeakReference entry) {
        return entry.get() == null || entry.get() == activity;
    }

    private static boolean isClearedEntry(final WeakReference entry) {
        return entry.get() == null;
    }

    @NotNull
    private final List<Function1<? super Activity, Unit>> resumeListeners = new ArrayList<>();

    @Nullable
    public Activity topResumed() {
        // Drop dead references lazily before reading the top of stack.
        CollectionsKt.removeAll(resumed, entry -> isClearedEntry((WeakReference) entry));

        // Gives null when the list is empty; the entry can also clear between the prune and get,
        // which gives null too.
        final WeakReference<Activity> topRef = (WeakReference<Activity>) CollectionsKt.lastOrNull(resumed);
        return topRef != null ? topRef.get() : null;
    }

    public void addResumeListener(@NotNull final Function1<? super Activity, Unit> listener) {
        resumeListeners.add(listener);
    }

    public void removeResumeListener(@NotNull final Function1<? super Activity, Unit> listener) {
        resumeListeners.remove(listener);
    }

    @Override
    public void onActivityPaused(@NotNull final Activity activity) {
        // Remove both this activity's entry and any already-cleared refs.
        CollectionsKt.removeAll(resumed, entry -> isPausedEntryMatch(activity, (WeakReference) entry));
    }

    @Override
    public void onActivityResumed(@NotNull final Activity activity) {
        // Removing before adding moves a re-resumed activity to the top instead of listing it
        // twice, e.g. [A, B] with A resumed again becomes [B, A].
        CollectionsKt.removeAll(resumed, entry -> isResumedEntryMatch(activity, (WeakReference) entry));
        resumed.add(new WeakReference<>(activity));

        // Iterates a copy, so a listener can add or remove listeners without a
        // ConcurrentModificationException.
        final List<Function1<? super Activity, Unit>> listeners = CollectionsKt.toList(resumeListeners);
        for (final Function1<? super Activity, Unit> listener : listeners) {
            listener.invoke(activity);
        }
    }

    /**
     * The other lifecycle events leave the resumed list unchanged.
     */
    @Override public void onActivityCreated(@NotNull final Activity activity, @Nullable final Bundle savedInstanceState) {
    }
    @Override public void onActivityStarted(@NotNull final Activity activity) {
    }
    @Override public void onActivityStopped(@NotNull final Activity activity) {
    }
    @Override public void onActivitySaveInstanceState(@NotNull final Activity activity, @NotNull final Bundle outState) {
    }
    @Override public void onActivityDestroyed(@NotNull final Activity activity) {
    }
}
