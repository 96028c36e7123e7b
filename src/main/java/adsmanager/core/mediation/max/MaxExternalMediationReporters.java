/*
 * Finds reporter implementations on the class path once and delivers lifecycle callbacks to them.
 * The first call to getInstalled runs the ServiceLoader scan, and later calls return the same
 * cached list. If the scan fails, the error is logged and the list is empty. notify calls one
 * action on each reporter and logs, then swallows, any exception. As a result, a faulty reporter
 * cannot stop the other reporters or break the caller.
 */
package adsmanager.core.mediation.max;

import adsmanager.core.api.LogLevel;
import adsmanager.core.utils.WildLogger;

import java.util.List;
import java.util.ServiceLoader;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class MaxExternalMediationReporters {
    public static final MaxExternalMediationReporters INSTANCE = new MaxExternalMediationReporters();
    /**
     * The delegate holds the loader result, so the scan runs at most once per process however many
     * adapters ask for it.
     */
    private static final Lazy installedDelegate = LazyKt.lazy(() -> loadInstalled());

    private MaxExternalMediationReporters() {
    }

    public final List<IMaxExternalMediationReporter> getInstalled() {
        return (List) installedDelegate.getValue();
    }

    private static List loadInstalled() {
        try {
            // Loads through the interface's own class loader, so implementations packaged next to
            // it are found whatever the calling thread's context loader is.
            ServiceLoader loader = ServiceLoader.load(IMaxExternalMediationReporter.class, IMaxExternalMediationReporter.class.getClassLoader());
            return CollectionsKt.toList((Iterable) loader);
        } catch (Throwable t) {
            WildLogger.INSTANCE.log("[Mediation] MAX lifecycle reporter could not be instantiated", LogLevel.ERROR, t);
            return CollectionsKt.emptyList();
        }
    }

    /**
     * Each call is wrapped on its own, so when one reporter throws, the reporters after it in the
     * list still receive the action.
     */
    public final void notify(List<? extends IMaxExternalMediationReporter> reporters, Function1<? super IMaxExternalMediationReporter, Unit> action) {
        for (IMaxExternalMediationReporter reporter : reporters) {
            try {
                action.invoke(reporter);
            } catch (Throwable t) {
                WildLogger.INSTANCE.log("[Mediation] MAX lifecycle reporter threw", LogLevel.ERROR, t);
            }
        }
    }
}
