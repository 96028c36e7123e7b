/*
 * Adapts AnalyticsProvider to TopazClient's static API and forwards nearly every call unchanged.
 * The constructor only stores the settings that TopazClient.init needs. startSession uses those
 * settings while the client is not yet initialized, and otherwise just reopens it. Every start
 * also installs a session-header creator that asks the AnalyticsManager singleton for a header.
 * endSession closes the client and ignores its context.
 */
package com.beltatia.platform.services.analytics;

import android.content.Context;

import com.beltatia.platform.services.analytics.topaz.SupportedPlatforms;
import com.beltatia.platform.services.analytics.topaz.TopazClient;
import com.beltatia.platform.services.analytics.topaz.TopazIdentification;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class TopazAnalytics implements AnalyticsProvider {
   /**
    * This and the six fields below are held only to be passed to TopazClient.init; platform is
    * also exposed through its getter.
    */
   private final boolean singleActivity;
   @NotNull
   private final SupportedPlatforms platform;
   private final boolean runningOnDebugMode;
   @NotNull
   private final String topazAppId;
   private final boolean isReinstall;
   @NotNull
   private final OnSessionCloseListener sessionCloseListener;
   @NotNull
   private final TopazIdentification topazIdentification;

   public TopazAnalytics(
      boolean singleActivity,
      @NotNull SupportedPlatforms platform,
      boolean runningOnDebugMode,
      @NotNull String topazAppId,
      boolean isReinstall,
      @NotNull OnSessionCloseListener sessionCloseListener,
      @NotNull TopazIdentification topazIdentification
   ) {
      this.singleActivity = singleActivity;
      this.platform = platform;
      this.runningOnDebugMode = runningOnDebugMode;
      this.topazAppId = topazAppId;
      this.isReinstall = isReinstall;
      this.sessionCloseListener = sessionCloseListener;
      this.topazIdentification = topazIdentification;
   }

   /**
    * Asks the AnalyticsManager singleton for a header each time TopazClient invokes it, instead of
    * storing one.
    */
   private static final Map buildSessionHeader() {
      return AnalyticsManager.Companion.getInstance().createHeader();
   }

   @Override
   public void endSession(@NotNull Context context) {
      TopazClient.close();
   }

   @NotNull
   public final SupportedPlatforms getPlatform$platform_release() {
      return this.platform;
   }

   @Override
   public void sendEvent(@NotNull String eventName, @NotNull Map<String, String> headers, @NotNull List<String> params) {
      TopazClient.tagEvent(eventName, headers, params);
   }

   @Override
   public void setValueForIdentifier(@NotNull String id, @NotNull String key) {
      TopazClient.setValueForIdentifier(id, key);
   }

   @Override
   public void startSession(@NotNull Context context) {
      // Once the client reports that it is initialized, later starts only reopen it, and the
      // stored settings are not used again.
      if (TopazClient.isInitialized()) {
         TopazClient.open();
      } else {
         TopazClient.init(
            context,
            this.singleActivity,
            this.platform,
            this.runningOnDebugMode,
            this.topazAppId,
            this.isReinstall,
            this.sessionCloseListener,
            this.topazIdentification
         );
      }
      // Set at each start, as the older analytics stack may have set the client up first.
      TopazClient.setSessionHeaderCreator(TopazAnalytics::buildSessionHeader);
   }

   @Override
   public void trackScreen(@NotNull String id) {
      TopazClient.tagScreen(id);
   }

   /**
    * Not declared in AnalyticsProvider, so callers need the concrete TopazAnalytics type to reach
    * it.
    */
   public final void triggerAllEventsUpload() {
      TopazClient.triggerAllEventsUpload();
   }

   @Override
   public void updateInstance() {
      TopazClient.updateInstance();
   }

   @Override
   public void sendEvent(@NotNull String eventName, @NotNull Map<String, String> headers) {
      TopazClient.tagEvent(eventName, headers);
   }

   @Override
   public void sendEvent(@NotNull String eventName) {
      TopazClient.tagEvent(eventName);
   }

   /**
    * The delay is passed through untouched; its unit is whatever TopazClient.tagEvent expects.
    */
   @Override
   public void sendEvent(@NotNull String eventName, @NotNull Map<String, String> headers, @NotNull List<String> params, long delay) {
      TopazClient.tagEvent(eventName, headers, params, delay);
   }
}
