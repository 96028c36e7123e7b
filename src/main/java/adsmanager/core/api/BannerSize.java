/*
 * Lists four banner size kinds, and getEntries returns them as an EnumEntries list built once at
 * class load.
 */
package adsmanager.core.api;

import org.jetbrains.annotations.NotNull;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;


public enum BannerSize {
   BANNER,
   LARGE,
   MEDIUM_RECTANGLE,
   SMART;

   private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

   @NotNull
   public static EnumEntries getEntries() {
      return entries;
   }
}
