package com.beltatia.platform.services.analytics.topaz;

/**
 * The store platform that the events come from. Its value opens the older analytics stack's Topaz app ids.
 */
public enum SupportedPlatforms {
   GOOGLE("google");

   public final String value;

   SupportedPlatforms(String value) {
      this.value = value;
   }
}
