/*
 * Defines the eight automatic banner placements and gives them a kotlinx.serialization enum
 * serializer built on first use and then shared. Companion.serializer reads the lazy delegate,
 * which calls createSerializer only when first needed, and getEntries returns the constants in
 * declaration order.
 */
package adsmanager.core.api;

import java.lang.annotation.Annotation;

import kotlinx.serialization.KSerializer;

import org.jetbrains.annotations.NotNull;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.internal.EnumsKt;


public enum BannerAutoPosition {
   LEFT_RIGHT,
   TOP_BOTTOM,
   TOP,
   BOTTOM,
   LEFT,
   RIGHT,
   TOP_RIGHT,
   TOP_LEFT;

   /**
    * Built from values() at class load, so its order always matches the declaration order of the
    * constants.
    */
   private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
   @NotNull
   public static final Companion Companion = new Companion(null);
   @NotNull
   private static final Lazy cachedSerializer$delegate;

   static {
      // In PUBLICATION mode several threads may build a serializer at the same moment on first
      // access, but only one result is kept and returned from then on.
      cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, BannerAutoPosition::createSerializer);
   }

   private static final KSerializer _init_$_anonymous_() {
      // The name and annotation arrays run parallel to values(), so any new constant needs its
      // name and another null added at the same position.
      return EnumsKt.createMarkedEnumSerializer("adsmanager.core.api.BannerAutoPosition", values(),
            new String[]{"LEFT_RIGHT", "TOP_BOTTOM", "TOP", "BOTTOM", "LEFT", "RIGHT", "TOP_RIGHT", "TOP_LEFT"},
            new Annotation[][]{null, null, null, null, null, null, null, null});
   }

   public static KSerializer createSerializer() {
      return _init_$_anonymous_();
   }

   @NotNull
   public static EnumEntries getEntries() {
      return entries;
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      private final KSerializer getCachedSerializer() {
         // Reading the delegate starts the one-time build, and the cast is needed because the
         // delegate is untyped.
         return (KSerializer)BannerAutoPosition.cachedSerializer$delegate.getValue();
      }

      @NotNull
      public final KSerializer serializer() {
         return this.getCachedSerializer();
      }
   }
}
