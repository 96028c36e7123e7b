/*
 * Picks the analytics stack the ads code will report through, from the classes present at run
 * time. build walks an ordered list of attempts, each pairing a stack name with a factory that
 * takes the host Activity. It returns the first wrapper that can be constructed and whose getters
 * link. When none can, it throws an IllegalStateException explaining which stack is missing or too
 * old. analyticsStackName maps a built wrapper back to that stack name.
 */
package adsmanager.core.api;

import adsmanager.core.legacy.TFGLegacyWrapper;
import adsmanager.core.platform.WLPPlatformWrapper;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PlatformWrapperBuilder {
   @NotNull
   public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
   /**
    * The order sets priority: TOPAZ, the legacy wrapper, is tried before PLATFORM, so a classpath
    * holding both binds TOPAZ.
    */
   @NotNull
   private static final List<Companion.StackAttempt> defaultAttempts = CollectionsKt.listOf(new Companion.StackAttempt[]{new Companion.StackAttempt("TOPAZ", activity -> createLegacyWrapper((Activity) activity)), new Companion.StackAttempt("PLATFORM", activity -> createPlatformWrapper((Activity) activity))});

   @NotNull
   public static IPlatformWrapper createPlatformWrapper(@NotNull Activity hostActivity) {
      // Builds a WLPPlatformWrapper directly, with no probe and no fallback, so a missing class
      // surfaces here as a raw linkage error.
      return defaultAttempts$lambda$1(hostActivity);
   }

   @NotNull
   public static IPlatformWrapper createLegacyWrapper(@NotNull Activity hostActivity) {
      // Builds a TFGLegacyWrapper directly, without the checks that build performs.
      return defaultAttempts$lambda$0(hostActivity);
   }

   private static final IPlatformWrapper defaultAttempts$lambda$0(Activity hostActivity) {
      return new TFGLegacyWrapper(hostActivity);
   }

   private static final IPlatformWrapper defaultAttempts$lambda$1(Activity hostActivity) {
      return new WLPPlatformWrapper(hostActivity);
   }

   /** The same as Companion.build, for Kotlin callers. */
   @NotNull
   public static IPlatformWrapper build(@NotNull Activity activity) {
      return Companion.build(activity);
   }

   /** The same as Companion.analyticsStackName, for Kotlin callers. */
   @NotNull
   public static String analyticsStackName(@NotNull IPlatformWrapper wrapper) {
      return Companion.analyticsStackName(wrapper);
   }

   public static final class Companion {
      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * Runs the block and discards any Exception, while Errors such as LinkageError still
       * propagate to the caller.
       */
      private final void touch(Function0 block) {
         try {
            block.invoke();
         } catch (Exception e) {
         }
      }

      // Calls the vendor-backed getters once so missing members surface here as a LinkageError;
      // ordinary exceptions are ignored.
      private final void touchVendorApi(IPlatformWrapper wrapper) {
         try {
            wrapper.isFirstSession();
         } catch (Exception e) {
         }
         try {
            wrapper.getFirstInstallId();
         } catch (Exception e) {
         }
         try {
            wrapper.getSessionCount();
         } catch (Exception e) {
         }
         try {
            wrapper.getActivateDateTimestamp();
         } catch (Exception e) {
         }
      }

      @NotNull
      public final String analyticsStackName(@NotNull IPlatformWrapper wrapper) {
         // Checks only the concrete class, so a wrapper created any other way reports UNKNOWN. The
         // two names match the stack names in defaultAttempts.
         if (wrapper instanceof WLPPlatformWrapper) {
            return "PLATFORM";
         }
         if (wrapper instanceof TFGLegacyWrapper) {
            return "TOPAZ";
         }
         return "UNKNOWN";
      }

      @NotNull
      public final IPlatformWrapper build(@NotNull Activity activity) {
         return build$core_release(activity, getDefaultAttempts$core_release());
      }

      @NotNull
      public final IPlatformWrapper build$core_release(@NotNull Activity activity, @NotNull List<StackAttempt> attempts) {
         // Collects stacks that exist but lack needed members, keyed by stack name. The reporting
         // below looks keys up by fixed name, not by insertion order.
         Map<String, LinkageError> failures = new LinkedHashMap<>();
         // Stops at the first attempt whose factory and probe both succeed, and any later attempts
         // are never tried.
         for (StackAttempt attempt : attempts) {
            try {
               IPlatformWrapper wrapper = (IPlatformWrapper) attempt.getFactory().invoke(activity);
               // The probe runs inside the try, so a missing member raises its LinkageError here,
               // where the catches below sort it, and not later during use.
               PlatformWrapperBuilder.Companion.touchVendorApi(wrapper);
               return wrapper;
            } catch (NoClassDefFoundError e) {
               // This stack is not on the classpath; try the next one.
            } catch (ExceptionInInitializerError e) {
               // ExceptionInInitializerError is itself a LinkageError, so this clause must come
               // before the general one. It aborts the whole loop instead of falling back to the
               // next stack.
               throw new IllegalStateException("[WildAdsSDK] The " + attempt.getStack()
                     + " analytics stack is present but failed to initialize (" + e.getCause()
                     + "). This is not a version problem, and the Ads SDK will not quietly bind a different stack and report this game's ads analytics somewhere it did not choose \u2014 fix that stack's setup.",
                     e);
            } catch (LinkageError e) {
               // The stack is present but lacks members this SDK needs.
               failures.put(attempt.getStack(), e);
            }
         }
         // A PLATFORM failure is reported ahead of a TOPAZ one. For example, if TOPAZ lacks
         // members and PLATFORM's classes are absent, only TOPAZ is in the map and the next
         // message is thrown.
         if (failures.containsKey("PLATFORM")) {
            LinkageError platformError = failures.get("PLATFORM");
            throw new IllegalStateException("[WildAdsSDK] The platform sdk on this app's classpath is older than this SDK supports: com.beltatia:platform must resolve to 1.55.0 or newer (missing: "
                  + (platformError != null ? platformError.getMessage() : null) + "). Move the pin.",
                  failures.get("PLATFORM"));
         }
         if (failures.containsKey("TOPAZ")) {
            LinkageError topazError = failures.get("TOPAZ");
            throw new IllegalStateException("[WildAdsSDK] The standalone analytics sdk on this app's classpath is older than this SDK supports: com.eldatec.libs:analytics must resolve to 2.0.0 or newer (missing: "
                  + (topazError != null ? topazError.getMessage() : null) + "). Move the pin.",
                  failures.get("TOPAZ"));
         }
         // Reached when every attempt threw NoClassDefFoundError, or when the attempts list is
         // empty.
         throw new IllegalStateException("[WildAdsSDK] No analytics stack found in this app. The Ads SDK ships neither: the app must declare and initialize its own analytics dependency, either com.beltatia:platform (>= 1.55.0) or com.eldatec.libs:analytics (>= 2.0.0), before constructing WildlifeAdsManager.");
      }

      @NotNull
      public final List<StackAttempt> getDefaultAttempts$core_release() {
         // build passes this list in, while build$core_release accepts any list, which lets a
         // caller supply other attempts or another order.
         return PlatformWrapperBuilder.defaultAttempts;
      }

      private Companion() {
      }

      /**
       * Pairs a stack name with an untyped factory. The name labels error messages and keys the
       * failure map, and build invokes the factory with the Activity and casts the result to
       * IPlatformWrapper.
       */
      public static final class StackAttempt {
         @NotNull
         private final String stack;
         @NotNull
         private final Function1 factory;

         public StackAttempt(@NotNull String stack, @NotNull Function1 factory) {
            this.stack = stack;
            this.factory = factory;
         }

         @NotNull
         public final Function1 getFactory() {
            return this.factory;
         }

         @NotNull
         public final String getStack() {
            return this.stack;
         }
      }
   }
}
