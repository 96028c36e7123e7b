/*
 * Singleton that finds an IAppHarbrBridge at runtime through ServiceLoader and returns the first
 * provider, or null when none is registered or the lookup throws.
 */
package adsmanager.core.mediation.appharbr;

import adsmanager.core.api.LogLevel;
import adsmanager.core.utils.WildLogger;

import java.util.ServiceLoader;

import org.jetbrains.annotations.NotNull;
import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.Nullable;

public final class AppHarbrSupport {

    @NotNull
    public static final AppHarbrSupport INSTANCE = new AppHarbrSupport();

    private AppHarbrSupport() {
    }

    @Nullable
    public final IAppHarbrBridge createBridge() {
        IAppHarbrBridge bridge;
        try {
            // ServiceLoader creates providers lazily, so construction errors surface inside
            // firstOrNull and are caught by the handler below.
            ServiceLoader bridges = ServiceLoader.load(IAppHarbrBridge.class, IAppHarbrBridge.class.getClassLoader());
            bridge = (IAppHarbrBridge) CollectionsKt.firstOrNull((Iterable) bridges);
        } catch (Throwable throwable) {
            WildLogger.INSTANCE.log("[Mediation] appharbr bridge could not be instantiated", LogLevel.ERROR, throwable);
            bridge = null;
        }
        // This is reached both when no provider exists and after a caught failure, so a failure
        // logs an error and then this warning.
        if (bridge == null) {
            WildLogger.INSTANCE.log("[Mediation] appharbr enabled but its module is not bundled", LogLevel.WARNING);
        }
        return bridge;
    }
}
