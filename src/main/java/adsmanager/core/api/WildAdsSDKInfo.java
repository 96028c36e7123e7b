/*
 * Holds the SDK version as a compile-time constant string and exposes a single stateless instance.
 */
package adsmanager.core.api;

import org.jetbrains.annotations.NotNull;

public final class WildAdsSDKInfo {
   @NotNull
   public static final String VERSION = "1.16.0";
   @NotNull
   public static final WildAdsSDKInfo INSTANCE = new WildAdsSDKInfo();

   private WildAdsSDKInfo() {
   }
}
