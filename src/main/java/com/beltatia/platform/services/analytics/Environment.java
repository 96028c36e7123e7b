package com.beltatia.platform.services.analytics;

/**
 * Where the uploads go: the test URL, the staging host or the production host.
 */
public enum Environment {
   TEST,
   STAGING,
   PRODUCTION
}
