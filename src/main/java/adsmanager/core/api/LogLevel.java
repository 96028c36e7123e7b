/*
 * Defines five logging severities from VERBOSE to ERROR and provides a shared
 * kotlinx.serialization enum serializer for them. Companion.serializer reads a lazy delegate that
 * calls createSerializer when first needed, and getEntries returns the levels in declaration
 * order.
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


public enum LogLevel {
   VERBOSE,
   DEBUG,
   INFO,
   WARNING,
   ERROR;

   private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
   @NotNull
   public static final Companion Companion = new Companion(null);
   @NotNull
   private static final Lazy cachedSerializer$delegate;

   static {
      // PUBLICATION mode lets threads race to build the serializer on first access, and one result
      // is kept for all later calls.
      cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, LogLevel::createSerializer);
   }

   private static final KSerializer _init_$_anonymous_() {
      // The names array is parallel to values(), so adding a level also means adding its name and
      // a null annotation entry in the same position.
      return EnumsKt.createMarkedEnumSerializer("adsmanager.core.api.LogLevel", values(),
            new String[]{"VERBOSE", "DEBUG", "INFO", "WARNING", "ERROR"},
            new Annotation[][]{null, null, null, null, null});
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
         // The first call triggers the build, and every later call returns the cached instance.
         return (KSerializer)LogLevel.cachedSerializer$delegate.getValue();
      }

      @NotNull
      public final KSerializer serializer() {
         return this.getCachedSerializer();
      }
   }
}
