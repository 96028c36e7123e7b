/*
 * Contract for an analytics backend. Session start and end take a Context. Events can carry
 * headers, a parameter list and a delay. Backends also handle screen tracking, identifier values
 * and instance refresh.
 */
package com.beltatia.platform.services.analytics;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface AnalyticsProvider {
   void endSession(@NotNull Context context);

   void sendEvent(@NotNull String eventName);

   void sendEvent(@NotNull String eventName, @NotNull Map<String, String> headers);

   void sendEvent(@NotNull String eventName, @NotNull Map<String, String> headers, @NotNull List<String> params);

   void sendEvent(@NotNull String eventName, @NotNull Map<String, String> headers, @NotNull List<String> params, long delay);

   void setValueForIdentifier(@NotNull String id, @NotNull String key);

   void startSession(@NotNull Context context);

   void trackScreen(@NotNull String id);

   void updateInstance();
}
