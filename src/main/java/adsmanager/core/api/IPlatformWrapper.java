/*
 * Abstracts the analytics platform the ads code binds to: session and install facts it reads and
 * writes, plus a sink for named events with string parameters.
 */
package adsmanager.core.api;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface IPlatformWrapper {
   boolean isFirstSession();

   @NotNull
   String getFirstInstallId();

   int getSessionCount();

   void setSessionCount(int sessionCount);

   int getActivateDateTimestamp();

   void setActivateDateTimestamp(int timestamp);

   void setFirstInstallId(@NotNull String firstInstallId);

   void sendAnalyticsEvent(@NotNull String eventName, @NotNull Map<String, String> parameters);
}
