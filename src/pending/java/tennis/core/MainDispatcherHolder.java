/*
 * Picks the main dispatcher once, when the class is initialized. It uses Platform.mainDispatcher
 * only when the system property kotlinx.coroutines.main.delay reads as true. In every other case
 * it returns DefaultDispatchers.fallback.
 */
package tennis.core;

public abstract class MainDispatcherHolder {

    public static final MainDispatcherBase mainDispatcher = initializeMainDispatcher();

    private static MainDispatcherBase initializeMainDispatcher() {
        int version = Constants.version;
        String property = getProperty("kotlinx.coroutines.main.delay");
        // A missing property, one blocked by a SecurityException, or any value other than a
        // case-insensitive "true" selects the fallback.
        if (property != null ? !Boolean.parseBoolean(property) : true) {
            return DefaultDispatchers.fallback;
        }
        // Read for their side effects only
        DispatcherSource defaultValue = Dispatchers.defaultValue;
        MainDispatcherImpl mainDispatcher = Platform.mainDispatcher;
        MainDispatcherBase dispatcher = mainDispatcher;
        MainDispatcherImpl delegate = mainDispatcher != null ? mainDispatcher.delegate : null;
        // Even when the property is enabled, a null platform dispatcher still falls back.
        if (dispatcher == null) {
            dispatcher = DefaultDispatchers.fallback;
        }
        return dispatcher;
    }

    private static String getProperty(final String key) {
        try {
            return System.getProperty(key);
        } catch (final SecurityException ignored) {
            return null;
        }
    }
}
