/*
 * Holds one Gson instance, created when the class loads, that all callers share instead of
 * building their own.
 */
package com.beltatia.platform.services.analytics.json;

import org.jetbrains.annotations.NotNull;

import com.google.gson.Gson;

public final class GsonProvider {
   @NotNull
   public static final GsonProvider INSTANCE = new GsonProvider();
   @NotNull
   private static final Gson gson = new Gson();

   private GsonProvider() {
   }

   @NotNull
   public final Gson getGsonInstance() {
      return gson;
   }
}
