/*
 * Turns process-wide foreground and background transitions into analytics sessions. Once
 * registered with ProcessLifecycleOwner, an ON_START or ON_STOP event becomes a task on the
 * background executor, and all other lifecycle events are ignored. On start the task opens a
 * session and then sends a foreground event; on stop it sends a background event and then closes
 * the session. Because the work runs on the executor, the order of these tasks depends on that
 * executor. The default is a single thread, which runs them one at a time in submission order.
 */
package com.beltatia.platform.services.analytics;

import android.content.Context;

import com.eldatec.libs.core.Logger;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AnalyticsLifecycleTracker implements LifecycleEventObserver {
   @NotNull
   private final AnalyticsManager analyticsManager;
   @NotNull
   private final Context applicationContext;
   @NotNull
   private final Executor backgroundThreadExecutor;

   // Bit 4 of defaultsMask selects the default single-thread executor.
   public AnalyticsLifecycleTracker(AnalyticsManager analyticsManager, Context applicationContext, Executor backgroundThreadExecutor, int defaultsMask, DefaultConstructorMarker marker) {
      // Only bit 4 is tested: a mask of 0 keeps the executor that was passed in, while a mask of 4
      // ignores it and creates a new single-thread executor.
      this(
         analyticsManager,
         applicationContext,
         (defaultsMask & 4) != 0
            ? Executors.newSingleThreadExecutor(AnalyticsLifecycleTracker::createExecutorThread)
            : backgroundThreadExecutor
      );
   }

   private static final Thread createExecutorThread(Runnable runnable) {
      return new Thread(runnable, "AnalyticsLifecycleTrackerExecutor");
   }

   /**
    * Mirrors enterForeground in reverse: here the event goes out before endSession, while
    * enterForeground starts the session before it sends its event.
    */
   private static final void enterBackground(AnalyticsLifecycleTracker tracker) {
      Logger.log(tracker, "App entered background - closing session");
      tracker.analyticsManager.sendEvent("catalog.libs.analytics.AppEnteredBackground");
      tracker.analyticsManager.endSession$core_release(tracker.applicationContext);
   }

   private static final void enterForeground(AnalyticsLifecycleTracker tracker) {
      Logger.log(tracker, "App entered foreground - opening session");
      tracker.analyticsManager.startSession$core_release(tracker.applicationContext);
      tracker.analyticsManager.sendEvent("catalog.libs.analytics.AppEnteredForeground");
   }

   /**
    * Observes the lifecycle of the whole process rather than of a single activity.
    */
   public final void register() {
      ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
   }

   public final void unregister() {
      ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
   }

   public AnalyticsLifecycleTracker(@NotNull AnalyticsManager analyticsManager, @NotNull Context applicationContext, @NotNull Executor backgroundThreadExecutor) {
      this.analyticsManager = analyticsManager;
      this.applicationContext = applicationContext;
      this.backgroundThreadExecutor = backgroundThreadExecutor;
   }

   /**
    * Runs on the thread that dispatches lifecycle events and only queues work, so session handling
    * happens on the executor.
    */
   @Override
   public void onStateChanged(@NotNull LifecycleOwner source, @NotNull Lifecycle.Event event) {
      switch (event) {
         case ON_START:
            this.backgroundThreadExecutor.execute(() -> enterForeground(this));
            break;
         case ON_STOP:
            this.backgroundThreadExecutor.execute(() -> enterBackground(this));
            break;
         default:
            break;
      }
   }
}
