/*
 * Keeps debug panel views on screen as the user moves between activities. attach adds a view to an
 * activity's content and records it together with a weak reference to that activity. The lifecycle
 * callbacks, registered on the first attach, call follow each time an activity resumes, and follow
 * moves panels into the resumed activity. detach and isHosted work on the same static list.
 */
package adsmanager.core.debug;

import adsmanager.core.mediation.AdUnderlayActivity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

import tennis.ads.HostedPanel;

public final class DebugPanelHost {
   @NotNull
   public static final DebugPanelHost INSTANCE = new DebugPanelHost();
   @NotNull
   private static final List<HostedPanel> hosted = new ArrayList<>();
   /**
    * Set on the first attach and never cleared, so the callbacks are registered once, on the
    * Application of that first host.
    */
   private static boolean registered;
   // Moves hosted panels over to each activity as it is resumed.
   @NotNull
   private static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(@NotNull Activity activity, Bundle savedInstanceState) {
      }

      @Override
      public void onActivityDestroyed(@NotNull Activity activity) {
      }

      @Override
      public void onActivityPaused(@NotNull Activity activity) {
      }

      @Override
      public void onActivityResumed(@NotNull Activity activity) {
         DebugPanelHost.INSTANCE.follow$core_release(activity);
      }

      @Override
      public void onActivitySaveInstanceState(@NotNull Activity activity, @NotNull Bundle outState) {
      }

      @Override
      public void onActivityStarted(@NotNull Activity activity) {
      }

      @Override
      public void onActivityStopped(@NotNull Activity activity) {
      }
   };

   private DebugPanelHost() {
   }

   /**
    * Returns false and leaves the list unchanged when addContentView throws; the lifecycle
    * callbacks are registered even in that case.
    */
   public final boolean attach(@NotNull Activity host, @NotNull View panel, @NotNull FrameLayout.LayoutParams params) {
      if (!registered) {
         host.getApplication().registerActivityLifecycleCallbacks(callbacks);
         registered = true;
      }

      Object result;
      try {
         host.addContentView(panel, params);
         result = Unit.INSTANCE;
      } catch (Throwable e) {
         result = new Result.Failure(e);
      }

      if (result instanceof Result.Failure) {
         return false;
      } else {
         // Any earlier entry for the same view, matched by identity, is dropped first, so a panel
         // attached twice is tracked once, under its newest host.
         hosted.removeIf((v) -> attach$lambda$1(panel, v));
         // The host is held weakly so a finished activity can be collected; follow treats a
         // cleared reference as an owner that is gone.
         hosted.add(new HostedPanel(panel, new WeakReference<>(host)));
         return true;
      }
   }

   /**
    * Also works for a view that was never attached: the list removal matches nothing, and the view
    * is still taken off whatever parent it has.
    */
   public final void detach(@NotNull View panel) {
      hosted.removeIf((v) -> detach$lambda$0(panel, v));
      ViewParent parent = panel.getParent();
      ViewGroup group = parent instanceof ViewGroup ? (ViewGroup)parent : null;
      if (group != null) {
         group.removeView(panel);
      }
   }

   public final void follow$core_release(@NotNull Activity current) {
      // Panels never move into this activity type; they stay where they are until some other
      // activity resumes.
      if (current instanceof AdUnderlayActivity) {
         return;
      }

      // Iterate over a copy so the hosted list is not touched while moving panels.
      for (HostedPanel entry : CollectionsKt.toList(hosted)) {
         Reference<?> activityRef = entry.activityRef;
         View view = entry.view;
         Activity owner = (Activity)activityRef.get();
         if (owner == current) {
            continue;
         }

         // For example, a panel on activity A stays on A while A is alive and B resumes, but it
         // moves to B once A is finishing or destroyed.
         boolean ownerGone = owner == null || owner.isFinishing() || owner.isDestroyed();
         // A live owner keeps its panel unless the debug console is coming to the front.
         if (!(current instanceof DebugConsoleScreen) && !ownerGone) {
            continue;
         }

         ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
         FrameLayout.LayoutParams params = layoutParams instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams)layoutParams : null;
         // addContentView needs the panel's layout params again, and only FrameLayout params are
         // reused, so a panel with any other kind is left where it is.
         if (params == null) {
            continue;
         }

         ViewParent parent = view.getParent();
         ViewGroup group = parent instanceof ViewGroup ? (ViewGroup)parent : null;
         // A view can have only one parent, so it is taken out of the old layout before it is
         // added to the new one.
         if (group != null) {
            group.removeView(view);
         }

         Object result;
         try {
            current.addContentView(view, params);
            result = Unit.INSTANCE;
         } catch (Throwable e) {
            result = new Result.Failure(e);
         }

         if (!(result instanceof Result.Failure)) {
            // The owner changes only when the add succeeded.
            entry.activityRef = new WeakReference<>(current);
         }
      }
   }

   public final boolean isHosted(@NotNull View panel) {
      Iterable<HostedPanel> entries = hosted;
      if (!(entries instanceof Collection) || !((Collection<?>)entries).isEmpty()) {
         for (HostedPanel v : entries) {
            if (v.view == panel) {
               return true;
            }
         }
      }

      return false;
   }

   private static final boolean attach$lambda$1(View panel, HostedPanel v) {
      return v.view == panel;
   }

   private static final boolean detach$lambda$0(View panel, HostedPanel v) {
      return v.view == panel;
   }
}
