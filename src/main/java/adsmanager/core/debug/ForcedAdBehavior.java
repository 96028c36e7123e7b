/*
 * Lists the ad behaviors a tester can force, each with a short label for display and a sentence
 * describing its effect.
 */
package adsmanager.core.debug;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * SdkDebugHooks starts with NONE armed, so no behavior is forced until a tester picks another.
 */
public enum ForcedAdBehavior {
   NONE("Off", "the SDK decides every show as configured"),
   AD_SWAP("Force ad swap", "every show serves the other ad type"),
   BACK_TO_BACK("Force back-to-back", "every show chains two cached ads"),
   DISPLAY_ERROR("Force display error", "every show fails to display and reports the display-failed callback"),
   NOT_WORTH_SHOWING("Force not worth showing", "every interstitial is withheld as worth less than the banner it would displace");

   @NotNull
   private final String label;
   @NotNull
   private final String effect;
   /**
    * Built once from values(), so getEntries returns the same list every time, in declaration
    * order with NONE first.
    */
   @NotNull
   private static final EnumEntries<ForcedAdBehavior> $ENTRIES = EnumEntriesKt.enumEntries(values());

   private ForcedAdBehavior(String label, String effect) {
      this.label = label;
      this.effect = effect;
   }

   @NotNull
   public final String getEffect() {
      return this.effect;
   }

   @NotNull
   public final String getLabel() {
      return this.label;
   }

   @NotNull
   public static EnumEntries<ForcedAdBehavior> getEntries() {
      return $ENTRIES;
   }
}
