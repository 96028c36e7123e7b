/*
 * Public contract of the analytics manager. Callers send events and screens, register listeners
 * and header modifiers, query debug mode and the FIU, and force uploads.
 */
package com.beltatia.platform.services.analytics;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IAnalyticsManager {
   void addHeaderModifier(@NotNull AnalyticsHeaderModifier modifier);

   void addHeaderModifier(@Nullable String key, @NotNull String value);

   void addListener(@NotNull AnalyticsListener listener);

   @NotNull
   String getFIU();

   boolean isDebug();

   void removeListener(@NotNull AnalyticsListener listener);

   void sendEvent(@NotNull String eventName);

   void sendEvent(@NotNull String eventName, @NotNull Map<String, String> params);

   /**
    * Unlike the other send methods, this one returns a boolean that reports the outcome of the
    * once-only send.
    */
   boolean sendEventOnce(@NotNull String eventName, @NotNull Map<String, String> params);

   void trackScreen(@NotNull String id);

   void triggerAllEventsUpload();

   void updateInstance();
}
