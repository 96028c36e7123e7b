/*
 * Singleton that finds an IApsBidLoader through ServiceLoader using the interface's own class
 * loader and returns the first provider. When nothing is found, or the lookup or instantiation
 * throws, it logs the problem and returns null.
 */
package adsmanager.core.mediation.aps;

import adsmanager.core.api.LogLevel;
import adsmanager.core.utils.WildLogger;

import java.util.ServiceLoader;

import org.jetbrains.annotations.NotNull;
import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.Nullable;

public final class ApsSupport {

    @NotNull
    public static final ApsSupport INSTANCE = new ApsSupport();

    private ApsSupport() {
    }

    @Nullable
    public final IApsBidLoader createLoader() {
        IApsBidLoader loader;
        try {
            ServiceLoader loaders = ServiceLoader.load(IApsBidLoader.class, IApsBidLoader.class.getClassLoader());
            loader = (IApsBidLoader) CollectionsKt.firstOrNull((Iterable) loaders);
        } catch (Throwable throwable) {
            WildLogger.INSTANCE.log("[Mediation] APS loader could not be instantiated", LogLevel.ERROR, throwable);
            loader = null;
        }
        if (loader == null) {
            // This is logged both when no provider is found and after a caught failure, and the
            // null return is the only signal the caller gets.
            WildLogger.INSTANCE.log("[Mediation] APS enabled but its module is not bundled, loading MAX without an Amazon bid", LogLevel.WARNING);
        }
        return loader;
    }
}
