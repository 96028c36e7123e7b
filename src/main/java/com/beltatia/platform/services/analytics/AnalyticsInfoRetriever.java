/*
 * Static facade in which every getter forwards straight to the matching LegacyTopazInfoRetriever
 * call and adds no logic of its own. The getters that take a Context pass the caller's context
 * through unchanged.
 */
package com.beltatia.platform.services.analytics;

import android.content.Context;

import com.beltatia.platform.services.analytics.topaz.LegacyTopazInfoRetriever;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AnalyticsInfoRetriever {
   /**
    * Singleton built in the static initializer; every getter is static, so the instance holds no
    * state.
    */
   @NotNull
   public static final AnalyticsInfoRetriever INSTANCE;

   private AnalyticsInfoRetriever() {
   }

   @NotNull
   public static final String getLegacyActivationDate(@NotNull Context context) {
      return LegacyTopazInfoRetriever.getActivationDate(context);
   }

   /**
    * Only getter that needs no Context, and the only one whose result may be null.
    */
   @Nullable
   public static final String getLegacyAdvertisingId() {
      return LegacyTopazInfoRetriever.getLegacyAdvertisingId();
   }

   @NotNull
   public static final String getLegacyFirstInstallId(@NotNull Context context) {
      return LegacyTopazInfoRetriever.getLegacyFirstInstallId(context);
   }

   public static final boolean getLegacyIsFirstRun(@NotNull Context context) {
      return LegacyTopazInfoRetriever.legacyIsFirstRun(context);
   }

   @NotNull
   public static final String getLegacyLastAccessDate(@NotNull Context context) {
      return LegacyTopazInfoRetriever.getLastAccessDate(context);
   }

   static {
      AnalyticsInfoRetriever retriever = new AnalyticsInfoRetriever();
      INSTANCE = retriever;
   }
}
