/*
 * Attaches one singleton to the Application as activity-lifecycle and component callbacks, then
 * fans each event out to two kinds of listener. Function1 callbacks are kept in a list per event
 * type and called with the Activity, or with the memory level. IApplicationEventsObserver objects
 * share one list and receive every event through argument-less methods, except low memory, which
 * passes the level. initialize must run before anything is delivered, and destroy detaches again
 * while keeping all listeners. Copy-on-write lists let listeners be added or removed while a
 * dispatch is iterating.
 */
package com.beltatia.platform.core.applicationevents;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import android.util.Log;

import kotlin.Unit;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ApplicationEvents implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    /**
     * Same value as the platform trim level of the same name; onLowMemory reports this level, so a
     * plain low-memory signal reaches listeners through the level-based path.
     */
    public static final int TRIM_MEMORY_BACKGROUND = 40;

    public static final int TRIM_MEMORY_UI_HIDDEN = 20;

    @NotNull
    public static final ApplicationEvents INSTANCE = new ApplicationEvents();

    /**
     * Each list below gains an entry per add, with no duplicate check, so a listener registered
     * twice is called twice per event.
     */
    @NotNull
    private static final CopyOnWriteArrayList<Function1> launchedObservers = new CopyOnWriteArrayList(new ArrayList());

    @NotNull
    private static final CopyOnWriteArrayList<Function1> foregroundObservers = new CopyOnWriteArrayList(new ArrayList());

    @NotNull
    private static final CopyOnWriteArrayList<Function1> backgroundObservers = new CopyOnWriteArrayList(new ArrayList());

    @NotNull
    private static final CopyOnWriteArrayList<Function1> terminateObservers = new CopyOnWriteArrayList(new ArrayList());

    @NotNull
    private static final CopyOnWriteArrayList<Function1> lowMemoryObservers = new CopyOnWriteArrayList(new ArrayList());

    /**
     * Observers here get every event type, whichever Activity was passed when they were
     * registered.
     */
    @NotNull
    private static final CopyOnWriteArrayList<IApplicationEventsObserver> applicationEventsObservers = new CopyOnWriteArrayList(new ArrayList());

    private ApplicationEvents() {
    }

    /**
     * Callbacks run before observers, and both receive the same level unchanged.
     */
    private final void handleMemoryEvent(int level) {
        iterate(lowMemoryObservers, new MemoryCallbackStep(level));

        iterate(applicationEventsObservers, new MemoryObserverStep(level));
    }

    /**
     * Calls fn on each element in list order; an exception from one listener propagates out, and
     * the remaining listeners for that event are not called.
     */
    private final <T> void iterate(Collection<? extends T> collection, Function1 fn) {
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            Object element = it.next();
            fn.invoke(element);
        }
    }

    public static final void initialize(@NotNull Activity activity) {
        activity.getClass();

        Context applicationContext = activity.getApplicationContext();
        applicationContext.getClass();

        // Throws ClassCastException if the application context is not an Application instance.
        Application app = (Application) applicationContext;

        // Unregister first so repeated initialization never registers twice
        ApplicationEvents events = INSTANCE;
        app.unregisterComponentCallbacks(events);
        app.registerComponentCallbacks(events);

        // Lifecycle events come through a registration separate from the memory callbacks above,
        // so both pairs are needed.
        app.unregisterActivityLifecycleCallbacks(events);
        app.registerActivityLifecycleCallbacks(events);
    }

    /**
     * Only detaches from the Application; all listener lists keep their entries, so a later
     * initialize resumes delivery to them.
     */
    public static final void destroy(@NotNull Activity activity) {
        activity.getClass();

        Context applicationContext = activity.getApplicationContext();
        applicationContext.getClass();

        Application app = (Application) applicationContext;

        ApplicationEvents events = INSTANCE;
        app.unregisterActivityLifecycleCallbacks(events);
        app.unregisterComponentCallbacks(events);
    }

    /**
     * The activity is checked for null but otherwise unused.
     */
    public static final void register(@NotNull Activity activity, @NotNull IApplicationEventsObserver observer) {
        activity.getClass();

        observer.getClass();
        applicationEventsObservers.add(observer);
    }

    /**
     * Removes the first equal entry; removing an observer that is not present does nothing.
     */
    public static final void unregister(@NotNull Activity activity, @NotNull IApplicationEventsObserver observer) {
        activity.getClass();

        observer.getClass();
        applicationEventsObservers.remove(observer);
    }

    /**
     * Called for each Activity the application creates, so launch callbacks can fire more than
     * once per process.
     */
    public void onActivityCreated(@NotNull Activity activity, @Nullable Bundle savedInstanceState) {
        activity.getClass();

        iterate(launchedObservers, new CreatedCallbackStep(activity));
        iterate(applicationEventsObservers, CreatedObserverStep.INSTANCE);
    }

    /**
     * Fires for each destroyed Activity, not only when the process ends.
     */
    public void onActivityDestroyed(@NotNull Activity activity) {
        activity.getClass();

        iterate(terminateObservers, new DestroyedCallbackStep(activity));
        iterate(applicationEventsObservers, DestroyedObserverStep.INSTANCE);
    }

    /**
     * Pausing, starting, saving state and configuration changes are received but not forwarded;
     * background is signalled on stop instead.
     */
    public void onActivityPaused(@NotNull Activity activity) {
        activity.getClass();
    }

    public void onActivityResumed(@NotNull Activity activity) {
        activity.getClass();

        iterate(foregroundObservers, new ResumedCallbackStep(activity));
        iterate(applicationEventsObservers, ResumedObserverStep.INSTANCE);
    }

    public void onActivitySaveInstanceState(@NotNull Activity activity, @NotNull Bundle outState) {
        activity.getClass();

        outState.getClass();
    }

    public void onActivityStarted(@NotNull Activity activity) {
        activity.getClass();
    }

    /**
     * Stop is the only event forwarded as BACKGROUND, with the stopped Activity passed to
     * callbacks.
     */
    public void onActivityStopped(@NotNull Activity activity) {
        activity.getClass();

        iterate(backgroundObservers, new StoppedCallbackStep(activity));
        iterate(applicationEventsObservers, StoppedObserverStep.INSTANCE);
    }

    public void onConfigurationChanged(@NotNull Configuration config) {
        config.getClass();
    }

    public void onLowMemory() {
        handleMemoryEvent(TRIM_MEMORY_BACKGROUND);
    }

    /**
     * The platform level is passed through unchanged, for example 20 when the UI becomes hidden.
     */
    public void onTrimMemory(int level) {
        handleMemoryEvent(level);
    }

    /**
     * Selects which callback list register adds to.
     */
    public enum EventType {
        LAUNCHED, FOREGROUND, BACKGROUND, TERMINATE, LOW_MEMORY;

        /**
         * Kotlin's cached entries list, built once from values() for getEntries.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        @NotNull
        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    /**
     * LOW_MEMORY is refused with a logged error and nothing is stored, because low-memory
     * callbacks are invoked with the int level rather than an Activity; registerLowMemory stores
     * them instead.
     */
    public final void register(@NotNull Function1 listener, @NotNull EventType eventType) {
        listener.getClass();

        eventType.getClass();

        switch (eventType) {
            case LAUNCHED:
                launchedObservers.add(listener);
                break;
            case FOREGROUND:
                foregroundObservers.add(listener);
                break;
            case BACKGROUND:
                backgroundObservers.add(listener);
                break;
            case TERMINATE:
                terminateObservers.add(listener);
                break;
            case LOW_MEMORY:
                Log.e("ApplicationEvents", "Use registerLowMemory for LOW_MEMORY events");
                break;
            default:
        }
    }

    public final void registerLowMemory(@NotNull Function1 listener) {
        listener.getClass();
        lowMemoryObservers.add(listener);
    }

    /**
     * Per-element step for iterate: takes each stored low-memory callback and invokes it with the
     * captured level, which arrives boxed as an Integer.
     */
    private static final class MemoryCallbackStep extends Lambda implements Function1 {
        final int level;

        public MemoryCallbackStep(int level) {
            super(1);
            this.level = level;
        }

        public final void invoke(Function1 it) {
            it.invoke(this.level);
        }

        /**
         * Erased Function1 entry point that iterate calls; it casts the element, calls the typed
         * overload and returns Unit.
         */
        @Override
        public Object invoke(Object o) {
            invoke((Function1) o);
            return Unit.INSTANCE;
        }
    }

    /**
     * Same step for observers, calling OnLowMemory with the captured level.
     */
    private static final class MemoryObserverStep extends Lambda implements Function1 {
        final int level;

        public MemoryObserverStep(int level) {
            super(1);
            this.level = level;
        }

        @Override
        public Object invoke(Object o) {
            invoke((IApplicationEventsObserver) o);
            return Unit.INSTANCE;
        }

        public final void invoke(IApplicationEventsObserver it) {
            it.OnLowMemory(this.level);
        }
    }

    /**
     * Captures the created Activity and hands it to each launch callback.
     */
    private static final class CreatedCallbackStep extends Lambda implements Function1 {
        final Activity activity;

        public CreatedCallbackStep(Activity activity) {
            super(1);
            this.activity = activity;
        }

        @Override
        public Object invoke(Object o) {
            invoke((Function1) o);
            return Unit.INSTANCE;
        }

        public final void invoke(Function1 it) {
            it.invoke(this.activity);
        }
    }

    /**
     * Stateless, so one shared INSTANCE serves every dispatch; the same holds for the destroyed,
     * resumed and stopped observer steps.
     */
    private static final class CreatedObserverStep extends Lambda implements Function1 {
        public static final CreatedObserverStep INSTANCE = new CreatedObserverStep();

        public CreatedObserverStep() {
            super(1);
        }

        @Override
        public Object invoke(Object o) {
            invoke((IApplicationEventsObserver) o);
            return Unit.INSTANCE;
        }

        public final void invoke(IApplicationEventsObserver it) {
            it.OnActivityCreated();
        }
    }

    /**
     * Passes the destroyed Activity to each terminate callback.
     */
    private static final class DestroyedCallbackStep extends Lambda implements Function1 {
        final Activity activity;

        public DestroyedCallbackStep(Activity activity) {
            super(1);
            this.activity = activity;
        }

        @Override
        public Object invoke(Object o) {
            invoke((Function1) o);
            return Unit.INSTANCE;
        }

        public final void invoke(Function1 it) {
            it.invoke(this.activity);
        }
    }

    private static final class DestroyedObserverStep extends Lambda implements Function1 {
        public static final DestroyedObserverStep INSTANCE = new DestroyedObserverStep();

        public DestroyedObserverStep() {
            super(1);
        }

        @Override
        public Object invoke(Object o) {
            invoke((IApplicationEventsObserver) o);
            return Unit.INSTANCE;
        }

        public final void invoke(IApplicationEventsObserver it) {
            it.OnActivityDestroyed();
        }
    }

    /**
     * Passes the resumed Activity to each foreground callback.
     */
    private static final class ResumedCallbackStep extends Lambda implements Function1 {
        final Activity activity;

        public ResumedCallbackStep(Activity activity) {
            super(1);
            this.activity = activity;
        }

        @Override
        public Object invoke(Object o) {
            invoke((Function1) o);
            return Unit.INSTANCE;
        }

        public final void invoke(Function1 it) {
            it.invoke(this.activity);
        }
    }

    private static final class ResumedObserverStep extends Lambda implements Function1 {
        public static final ResumedObserverStep INSTANCE = new ResumedObserverStep();

        public ResumedObserverStep() {
            super(1);
        }

        @Override
        public Object invoke(Object o) {
            invoke((IApplicationEventsObserver) o);
            return Unit.INSTANCE;
        }

        public final void invoke(IApplicationEventsObserver it) {
            it.OnActivityResumed();
        }
    }

    /**
     * Passes the stopped Activity to each background callback.
     */
    private static final class StoppedCallbackStep extends Lambda implements Function1 {
        final Activity activity;

        public StoppedCallbackStep(Activity activity) {
            super(1);
            this.activity = activity;
        }

        @Override
        public Object invoke(Object o) {
            invoke((Function1) o);
            return Unit.INSTANCE;
        }

        public final void invoke(Function1 it) {
            it.invoke(this.activity);
        }
    }

    private static final class StoppedObserverStep extends Lambda implements Function1 {
        public static final StoppedObserverStep INSTANCE = new StoppedObserverStep();

        public StoppedObserverStep() {
            super(1);
        }

        @Override
        public Object invoke(Object o) {
            invoke((IApplicationEventsObserver) o);
            return Unit.INSTANCE;
        }

        public final void invoke(IApplicationEventsObserver it) {
            it.OnActivityStopped();
        }
    }
}
