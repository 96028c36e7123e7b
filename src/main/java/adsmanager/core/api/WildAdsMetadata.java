/*
 * Holds player metadata in memory: fixed properties in plain fields and custom values in a
 * concurrent map keyed by string. Typed readers return a value only when the stored object has the
 * requested type. toDictionary turns the fixed properties and every custom value into strings,
 * formatting dates as UTC ISO-8601 text through a lazily built formatter. A package-internal
 * callback runs whenever the paying flag actually changes.
 */
package adsmanager.core.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;


public final class WildAdsMetadata implements IWildAdsMetadata {
   private boolean payingUser;
   private int iapTotalSpendUSDCents;
   @Nullable
   private Date playerCreationDate;
   @Nullable
   private String playerFunnelStep;
   @NotNull
   private Map<String, String> playerSegment = MapsKt.emptyMap();
   @Nullable
   private String segmentName;
   /**
    * All typed setters share this one map, so a key holds one type at a time and, for example, set
    * after setInt replaces the integer. ConcurrentHashMap rejects null keys and values.
    */
   @NotNull
   private final ConcurrentHashMap<String, Object> customValues = new ConcurrentHashMap<>();
   /**
    * Uses Kotlin's default lazy mode, so the template formatter is created once under a lock on
    * first use.
    */
   @NotNull
   private final Lazy iso8601Formatter$delegate = LazyKt.lazy(WildAdsMetadata::createIso8601Formatter);
   /**
    * Called with no arguments from setPayingUser after a change, and null means no one is
    * notified.
    */
   @Nullable
   private Function0 onPayingUserChanged;

   public WildAdsMetadata() {
   }

   public static SimpleDateFormat createIso8601Formatter() {
      return iso8601Formatter_delegate$lambda$0();
   }

   private final SimpleDateFormat getIso8601Formatter() {
      // Returns a clone on every call because SimpleDateFormat keeps mutable state. Each format
      // call works on its own copy and never touches the shared template.
      return (SimpleDateFormat)((SimpleDateFormat)this.iso8601Formatter$delegate.getValue()).clone();
   }

   /**
    * Converts a stored custom value to its dictionary text: Integer 7 becomes "7", Double 1.5
    * becomes "1.5", true becomes "true", and a Date goes through the UTC formatter.
    */
   private final String stringValue(Object value) {
      if (value instanceof String) {
         return (String)value;
      } else if (value instanceof Integer) {
         return String.valueOf(((Number)value).intValue());
      } else if (value instanceof Double) {
         return String.valueOf(((Number)value).doubleValue());
      } else if (value instanceof Boolean) {
         return (Boolean)value ? "true" : "false";
      } else if (value instanceof Date) {
         return this.getIso8601Formatter().format((Date)value);
      } else {
         return value.toString();
      }
   }

   public boolean getPayingUser() {
      return this.payingUser;
   }

   public void setPayingUser(boolean value) {
      // The change is computed before the assignment, so the callback fires on false to true or
      // true to false but not when the same value is set again. It runs after the field is
      // updated, so it reads the new value.
      boolean changed = this.payingUser != value;
      this.payingUser = value;
      if (changed) {
         Function0 callback = this.onPayingUserChanged;
         if (callback != null) {
            callback.invoke();
         }
      }

   }

   public int getIapTotalSpendUSDCents() {
      return this.iapTotalSpendUSDCents;
   }

   public void setIapTotalSpendUSDCents(int value) {
      this.iapTotalSpendUSDCents = value;
   }

   @Nullable
   public Date getPlayerCreationDate() {
      return this.playerCreationDate;
   }

   public void setPlayerCreationDate(@Nullable Date value) {
      this.playerCreationDate = value;
   }

   @Nullable
   public String getPlayerFunnelStep() {
      return this.playerFunnelStep;
   }

   public void setPlayerFunnelStep(@Nullable String value) {
      this.playerFunnelStep = value;
   }

   @NotNull
   public Map<String, String> getPlayerSegment() {
      return this.playerSegment;
   }

   public void setPlayerSegment(@NotNull Map<String, String> value) {
      this.playerSegment = value;
   }

   @Nullable
   public String getSegmentName() {
      return this.segmentName;
   }

   public void setSegmentName(@Nullable String value) {
      this.segmentName = value;
   }

   public void setInt(int value, @NotNull String key) {
      this.customValues.put(key, value);
   }

   public int integer(@NotNull String key) {
      Object stored = this.customValues.get(key);
      Integer result = stored instanceof Integer ? (Integer)stored : null;
      // A missing key, or a key holding another type, yields 0. After set("5", "k"), integer("k")
      // returns 0 because the stored object is a String.
      return result != null ? result : 0;
   }

   public void setDouble(double value, @NotNull String key) {
      this.customValues.put(key, value);
   }

   public double double_(@NotNull String key) {
      Object stored = this.customValues.get(key);
      Double result = stored instanceof Double ? (Double)stored : null;
      // No widening happens, so after setInt(3, "k") this returns 0.0, not 3.0.
      return result != null ? result : 0.0;
   }

   public void set(@NotNull String value, @NotNull String key) {
      this.customValues.put(key, value);
   }

   @Nullable
   public String string(@NotNull String key) {
      Object stored = this.customValues.get(key);
      // Returns null both for a missing key and for a key holding a non-String value.
      return stored instanceof String ? (String)stored : null;
   }

   public void setBool(boolean value, @NotNull String key) {
      this.customValues.put(key, value);
   }

   public boolean bool(@NotNull String key) {
      Object stored = this.customValues.get(key);
      Boolean result = stored instanceof Boolean ? (Boolean)stored : null;
      // Returns false for a missing key or a non-Boolean value, so false cannot tell those cases
      // apart from a stored false.
      return result != null ? result : false;
   }

   public void setDate(@NotNull Date value, @NotNull String key) {
      this.customValues.put(key, value);
   }

   @Nullable
   public Date date(@NotNull String key) {
      Object stored = this.customValues.get(key);
      // A key stored through any other setter reads back as null here.
      return stored instanceof Date ? (Date)stored : null;
   }

   public void removeValue(@NotNull String key) {
      this.customValues.remove(key);
   }

   public void removeAll() {
      this.customValues.clear();
   }

   @NotNull
   public Map<String, String> toDictionary() {
      Map<String, String> dict = new LinkedHashMap<>();
      // The fixed entries are written first and the custom values afterwards. A custom key such as
      // "paying_user" therefore overwrites the fixed entry with the same name.
      dict.put("paying_user", this.getPayingUser() ? "true" : "false");
      dict.put("iap_total_spend_usd_cents", String.valueOf(this.getIapTotalSpendUSDCents()));
      String funnelStep = this.getPlayerFunnelStep();
      if (funnelStep != null) {
         dict.put("player_funnel_step", funnelStep);
      }

      Date creationDate = this.getPlayerCreationDate();
      if (creationDate != null) {
         dict.put("player_creation_date", this.getIso8601Formatter().format(creationDate));
      }

      String segment = this.getSegmentName();
      if (segment != null) {
         dict.put("segment_name", segment);
      }

      // The order of custom entries follows ConcurrentHashMap iteration, not insertion order.
      // Values changed during the loop may or may not appear, but the loop does not fail.
      for (Map.Entry<String, Object> entry : this.customValues.entrySet()) {
         dict.put(entry.getKey(), this.stringValue(entry.getValue()));
      }

      return dict;
   }

   @Nullable
   public final Function0 getOnPayingUserChanged$core_release() {
      return this.onPayingUserChanged;
   }

   /**
    * Replaces any earlier callback, and passing null turns notification off.
    */
   public final void setOnPayingUserChanged$core_release(@Nullable Function0 onPayingUserChanged) {
      this.onPayingUserChanged = onPayingUserChanged;
   }

   private static final SimpleDateFormat iso8601Formatter_delegate$lambda$0() {
      // The literal 'Z' is only correct because the time zone is set to UTC on the next line.
      // Locale.US keeps the digits ASCII whatever the device locale.
      SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
      fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
      return fmt;
   }
}
