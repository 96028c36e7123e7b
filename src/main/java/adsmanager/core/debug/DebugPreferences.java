/*
 * Stores the debug tools' on/off switches, the saved screen positions of two floating panels and
 * the event log filter in one SharedPreferences file. Each getter reads that file afresh through
 * the application context, and each setter writes one value, or one x/y pair, with apply. Values
 * therefore survive restarts, and a change is seen by the next read.
 */
package adsmanager.core.debug;

import android.content.Context;
import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Pair;

public final class DebugPreferences {
   @NotNull
   public static final DebugPreferences INSTANCE = new DebugPreferences();
   /**
    * All keys share this one preferences file; the methods below spell the same names out as
    * literals, so renaming a key means changing it in both places.
    */
   @NotNull
   private static final String PREFS = "WildAds_Preferences";
   @NotNull
   private static final String KEY_FORCED_TEST_MODE = "WildAds_DebugForcedTestMode";
   @NotNull
   private static final String KEY_FLOATING_OVERLAY = "WildAds_DebugFloatingOverlay";
   @NotNull
   private static final String KEY_EVENT_LOG = "WildAds_DebugEventLog";
   @NotNull
   private static final String KEY_AD_BEHAVIOR_PANEL = "WildAds_DebugAdBehaviorPanel";
   @NotNull
   private static final String KEY_BANNER_MONITOR = "WildAds_DebugBannerMonitor";
   @NotNull
   private static final String KEY_LOAD_MONITOR = "WildAds_DebugLoadMonitor";
   @NotNull
   private static final String KEY_AD_QUALITY_TAG = "WildAds_DebugAdQualityTag";
   @NotNull
   private static final String KEY_AD_QUALITY_TAG_ORIGIN_X = "WildAds_DebugAdQualityTagOriginX";
   @NotNull
   private static final String KEY_AD_QUALITY_TAG_ORIGIN_Y = "WildAds_DebugAdQualityTagOriginY";
   @NotNull
   private static final String KEY_EVENT_LOG_ORIGIN_X = "WildAds_DebugEventLogOriginX";
   @NotNull
   private static final String KEY_EVENT_LOG_ORIGIN_Y = "WildAds_DebugEventLogOriginY";
   @NotNull
   private static final String KEY_EVENT_LOG_FILTER = "WildAds_DebugEventLogFilter";

   private DebugPreferences() {
   }

   /**
    * The application context is used so the preferences handle does not depend on which activity
    * or view context the caller passes; mode 0 is Context.MODE_PRIVATE.
    */
   private final SharedPreferences prefs(Context context) {
      return context.getApplicationContext().getSharedPreferences("WildAds_Preferences", 0);
   }

   /**
    * Every switch reads as false until its setter has been called once.
    */
   public final boolean isForcedTestMode(@NotNull Context context) {
      return this.prefs(context).getBoolean("WildAds_DebugForcedTestMode", false);
   }

   public final void setForcedTestMode(@NotNull Context context, boolean enabled) {
      // apply updates the in-memory copy at once and writes to disk in the background, so a
      // following isForcedTestMode call already sees the new value.
      this.prefs(context).edit().putBoolean("WildAds_DebugForcedTestMode", enabled).apply();
   }

   public final boolean isFloatingOverlayEnabled(@NotNull Context context) {
      return this.prefs(context).getBoolean("WildAds_DebugFloatingOverlay", false);
   }

   public final void setFloatingOverlayEnabled(@NotNull Context context, boolean enabled) {
      this.prefs(context).edit().putBoolean("WildAds_DebugFloatingOverlay", enabled).apply();
   }

   public final boolean isEventLogEnabled(@NotNull Context context) {
      return this.prefs(context).getBoolean("WildAds_DebugEventLog", false);
   }

   public final void setEventLogEnabled(@NotNull Context context, boolean enabled) {
      this.prefs(context).edit().putBoolean("WildAds_DebugEventLog", enabled).apply();
   }

   public final boolean isAdBehaviorPanelEnabled(@NotNull Context context) {
      return this.prefs(context).getBoolean("WildAds_DebugAdBehaviorPanel", false);
   }

   public final void setAdBehaviorPanelEnabled(@NotNull Context context, boolean enabled) {
      this.prefs(context).edit().putBoolean("WildAds_DebugAdBehaviorPanel", enabled).apply();
   }

   public final boolean isBannerMonitorEnabled(@NotNull Context context) {
      return this.prefs(context).getBoolean("WildAds_DebugBannerMonitor", false);
   }

   public final void setBannerMonitorEnabled(@NotNull Context context, boolean enabled) {
      this.prefs(context).edit().putBoolean("WildAds_DebugBannerMonitor", enabled).apply();
   }

   public final boolean isLoadMonitorEnabled(@NotNull Context context) {
      return this.prefs(context).getBoolean("WildAds_DebugLoadMonitor", false);
   }

   public final void setLoadMonitorEnabled(@NotNull Context context, boolean enabled) {
      this.prefs(context).edit().putBoolean("WildAds_DebugLoadMonitor", enabled).apply();
   }

   public final boolean isAdQualityTagEnabled(@NotNull Context context) {
      return this.prefs(context).getBoolean("WildAds_DebugAdQualityTag", false);
   }

   public final void setAdQualityTagEnabled(@NotNull Context context, boolean enabled) {
      this.prefs(context).edit().putBoolean("WildAds_DebugAdQualityTag", enabled).apply();
   }

   @Nullable
   public final Pair<Integer, Integer> adQualityTagOrigin(@NotNull Context context) {
      SharedPreferences prefs = this.prefs(context);
      // Presence is judged by the X key alone, because the setter always writes X and Y together.
      if (!prefs.contains("WildAds_DebugAdQualityTagOriginX")) {
         return null;
      }

      Integer x = prefs.getInt("WildAds_DebugAdQualityTagOriginX", 0);
      // If only X were present, Y would read as 0.
      Integer y = prefs.getInt("WildAds_DebugAdQualityTagOriginY", 0);
      return new Pair<>(x, y);
   }

   public final void setAdQualityTagOrigin(@NotNull Context context, int x, int y) {
      // Both coordinates go in one editor, so they are applied together and a reader never sees a
      // new X with an old Y.
      this.prefs(context).edit().putInt("WildAds_DebugAdQualityTagOriginX", x).putInt("WildAds_DebugAdQualityTagOriginY", y).apply();
   }

   @Nullable
   public final Pair<Integer, Integer> eventLogOrigin(@NotNull Context context) {
      SharedPreferences prefs = this.prefs(context);
      // Same rule as the ad quality tag origin: X alone decides whether a position was saved.
      if (!prefs.contains("WildAds_DebugEventLogOriginX")) {
         return null;
      }

      Integer x = prefs.getInt("WildAds_DebugEventLogOriginX", 0);
      Integer y = prefs.getInt("WildAds_DebugEventLogOriginY", 0);
      return new Pair<>(x, y);
   }

   public final void setEventLogOrigin(@NotNull Context context, int x, int y) {
      this.prefs(context).edit().putInt("WildAds_DebugEventLogOriginX", x).putInt("WildAds_DebugEventLogOriginY", y).apply();
   }

   @NotNull
   public final String eventLogFilter(@NotNull Context context) {
      String filter = this.prefs(context).getString("WildAds_DebugEventLogFilter", (String)null);
      // A filter that was never saved reads as "ads:"; a saved empty string is returned as empty
      // and is not replaced by the default.
      return filter == null ? "ads:" : filter;
   }

   public final void setEventLogFilter(@NotNull Context context, @NotNull String value) {
      // The value is stored exactly as given; nothing here checks or trims it.
      this.prefs(context).edit().putString("WildAds_DebugEventLogFilter", value).apply();
   }
}
