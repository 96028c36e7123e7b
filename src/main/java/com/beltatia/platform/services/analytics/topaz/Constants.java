package com.beltatia.platform.services.analytics.topaz;

public final class Constants {
   /**
    * Turns on the Topaz client's verbose log of each upload.
    */
   public static boolean IS_LOGGABLE = false;

   private Constants() {
   }
}
