/*
 * Lists six fixed banner placements, and getEntries returns them as an EnumEntries list in
 * declaration order.
 */
package adsmanager.core.api;

import org.jetbrains.annotations.NotNull;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;


public enum BannerPosition {
   TOP,
   BOTTOM,
   RIGHT,
   LEFT,
   TOP_RIGHT,
   TOP_LEFT;

   private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

   @NotNull
   public static EnumEntries getEntries() {
      return entries;
   }
}
