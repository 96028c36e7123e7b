/*
 * Holds process-wide debug switches that other code reads: a forced ad behavior, two flags that
 * make config loading or mediation init fail, and a note of the last forced outcome. Each field is
 * volatile or atomic, so a value set on one thread is seen by the next read on another. The fields
 * are set independently, and nothing here changes two of them at once.
 */
package adsmanager.core.debug;

import adsmanager.core.api.AdError;
import adsmanager.core.configuration.ConfigError;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SdkDebugHooks {
   @NotNull
   public static final SdkDebugHooks INSTANCE = new SdkDebugHooks();
   @NotNull
   private static final AtomicReference<ForcedAdBehavior> forcedAdBehavior = new AtomicReference(ForcedAdBehavior.NONE);
   private static volatile boolean forceConfigError;
   private static volatile boolean forceMediationError;
   @Nullable
   private static volatile String lastForcedAdBehaviorOutcome;

   private SdkDebugHooks() {
   }

   @NotNull
   public final ForcedAdBehavior getArmedAdBehavior() {
      return forcedAdBehavior.get();
   }

   public final boolean getForceConfigError() {
      return forceConfigError;
   }

   public final boolean getForceMediationError() {
      return forceMediationError;
   }

   @Nullable
   public final String getLastForcedAdBehaviorOutcome() {
      return lastForcedAdBehaviorOutcome;
   }

   public final void maybeThrowForcedConfigError() {
      if (forceConfigError) {
         // The ConfigError is raised through sneakyThrow, so this method needs no throws clause.
         throw sneakyThrow(new ConfigError.NetworkError(new Exception("debug-forced config error")));
      }
   }

   public final void maybeThrowForcedMediationError() throws AdError.FailedToInitializeMediation {
      if (forceMediationError) {
         // Thrown only while the flag is on; DebugMediationController.initialize calls this before
         // it reaches the real controller.
         throw new AdError.FailedToInitializeMediation("debug-forced mediation init error");
      }
   }

   public final void setArmedAdBehavior(@NotNull ForcedAdBehavior value) {
      forcedAdBehavior.set(value);
   }

   public final void setForceConfigError(boolean value) {
      forceConfigError = value;
   }

   public final void setForceMediationError(boolean value) {
      forceMediationError = value;
   }

   public final void setLastForcedAdBehaviorOutcome(@Nullable String value) {
      lastForcedAdBehaviorOutcome = value;
   }

   // Throws a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is to an erased type and checks nothing, so the original throwable leaves
      // unchanged; the RuntimeException return type only lets callers write throw sneakyThrow(...)
      // so the compiler sees the branch end.
      throw (T)thrown;
   }
}
