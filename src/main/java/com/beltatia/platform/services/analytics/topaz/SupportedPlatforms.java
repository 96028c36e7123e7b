package com.beltatia.platform.services.analytics.topaz;

/**
 * The store platform that the events come from.
 */
public enum SupportedPlatforms {
   GOOGLE
}
