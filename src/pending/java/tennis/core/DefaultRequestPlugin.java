/*
 * Holds the logger that mf2.b returns for the Ktor DefaultRequest plugin name.
 */
package tennis.core;

public abstract class DefaultRequestPlugin {
    public static final jf2 LOGGER = mf2.b("io.ktor.client.plugins.DefaultRequest");
}
