/*
 * Holds the Ktor HttpRequestLifecycle logger and a plugin named "RequestLifecycle". The plugin is
 * an o80 built at class load from an l made with 5 and a db made with 24.
 */
package tennis.core;

public abstract class HttpRequestLifecycle {
    public static final jf2 LOGGER = mf2.b("io.ktor.client.plugins.HttpRequestLifecycle");
    public static final o80 REQUEST_LIFECYCLE_PLUGIN;

    static {
        db dbVar = new db(24);
        com.moloco.sdk.service_locator.l lVar = new com.moloco.sdk.service_locator.l(5);
        REQUEST_LIFECYCLE_PLUGIN = new o80("RequestLifecycle", lVar, dbVar);
    }
}
