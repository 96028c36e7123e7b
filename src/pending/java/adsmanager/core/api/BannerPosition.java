package adsmanager.core.api;

import org.jetbrains.annotations.NotNull;

import tennis.core.EnumEntries;
import tennis.core.EnumEntriesFactory;

/**
 * Fixed placements only. Unlike BannerAutoPosition, it has no span values and no serializer.
 */
public enum BannerPosition {
   TOP,
   BOTTOM,
   RIGHT,
   LEFT,
   TOP_RIGHT,
   TOP_LEFT;

   private static final EnumEntries entries = EnumEntriesFactory.enumEntries(values());

   @NotNull
   public static EnumEntries getEntries() {
      return entries;
   }
}
