/*
 * Defines the two axes a banner can span and supplies a shared kotlinx.serialization enum
 * serializer for them. Companion.serializer goes through a lazy delegate that calls
 * createSerializer once, and getEntries returns both constants in declaration order.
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


public enum BannerSpanFamily {
   TOP_BOTTOM,
   LEFT_RIGHT;

   private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
   @NotNull
   public static final Companion Companion = new Companion(null);
   @NotNull
   private static final Lazy cachedSerializer$delegate;

   static {
      // PUBLICATION mode allows a race on first access in which more than one serializer is built,
      // but callers always receive the single value that was kept.
      cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, BannerSpanFamily::createSerializer);
   }

   private static final KSerializer _init_$_anonymous_() {
      // The names array must stay in the same order and length as values(), with one null
      // annotation slot for each constant.
      return EnumsKt.createMarkedEnumSerializer("adsmanager.core.api.BannerSpanFamily", values(),
            new String[]{"TOP_BOTTOM", "LEFT_RIGHT"},
            new Annotation[][]{null, null});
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
         // The first call starts the build, and later calls return the cached serializer.
         return (KSerializer)BannerSpanFamily.cachedSerializer$delegate.getValue();
      }

      @NotNull
      public final KSerializer serializer() {
         return this.getCachedSerializer();
      }
   }
}
