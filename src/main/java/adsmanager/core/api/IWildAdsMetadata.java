/*
 * Describes player metadata in two parts. Fixed properties cover paying status, spend in cents,
 * creation date, funnel step and segment. A typed key-value store sits beside them, and
 * toDictionary flattens everything into string pairs.
 */
package adsmanager.core.api;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IWildAdsMetadata {
   boolean getPayingUser();

   void setPayingUser(boolean value);

   int getIapTotalSpendUSDCents();

   void setIapTotalSpendUSDCents(int value);

   @Nullable
   Date getPlayerCreationDate();

   void setPlayerCreationDate(@Nullable Date value);

   @Nullable
   String getPlayerFunnelStep();

   void setPlayerFunnelStep(@Nullable String value);

   @NotNull
   Map<String, String> getPlayerSegment();

   void setPlayerSegment(@NotNull Map<String, String> value);

   @Nullable
   String getSegmentName();

   void setSegmentName(@Nullable String value);

   /**
    * Each typed setter takes the value first and the key second, and the matching reader takes
    * only the key.
    */
   void setInt(int value, @NotNull String key);

   int integer(@NotNull String key);

   void setDouble(double value, @NotNull String key);

   double double_(@NotNull String key);

   void set(@NotNull String value, @NotNull String key);

   @Nullable
   String string(@NotNull String key);

   void setBool(boolean value, @NotNull String key);

   boolean bool(@NotNull String key);

   void setDate(@NotNull Date value, @NotNull String key);

   @Nullable
   Date date(@NotNull String key);

   /**
    * Removes a custom key only, and removeAll likewise leaves the fixed properties alone.
    */
   void removeValue(@NotNull String key);

   void removeAll();

   @NotNull
   Map<String, String> toDictionary();
}
