package adsmanager.core.api;

import org.jetbrains.annotations.NotNull;

import tennis.core.EnumEntries;
import tennis.core.EnumEntriesFactory;

/**
 * Declaration order fixes ordinal() and the order of getEntries().
 */
public enum BannerSize {
   BANNER,
   LARGE,
   MEDIUM_RECTANGLE,
   SMART;

   private static final EnumEntries entries = EnumEntriesFactory.enumEntries(values());

   @NotNull
   public static EnumEntries getEntries() {
      return entries;
   }
}
