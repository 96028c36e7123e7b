/*
 * Reads a numeric "viewability_flags" entry out of a banner view by reflection. It first finds a
 * field whose type is named MaxAdViewImpl on the view's class chain, then an "extraParameters" map
 * on that object, and returns the entry as a long. Every failure returns -1. The first failure,
 * whatever its reason, logs a single warning, guarded by a static AtomicBoolean. A missing key
 * also returns -1 but logs nothing, so callers cannot tell it apart from a failure by the value
 * alone.
 */
package adsmanager.core.mediation.max;

import adsmanager.core.api.LogLevel;
import adsmanager.core.utils.WildLogger;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AppLovinViewabilityProbe {

    @NotNull
    public static final AppLovinViewabilityProbe INSTANCE = new AppLovinViewabilityProbe();
    @NotNull
    public static final String VIEWABILITY_FLAGS_KEY = "viewability_flags";
    @NotNull
    private static final AtomicBoolean unreadableReported = new AtomicBoolean(false);

    private AppLovinViewabilityProbe() {
    }

    private final java.util.Map<?, ?> paramsMap(Object impl) {
        // The loop walks superclasses and stops before Object, so a field declared on a parent
        // class is still found.
        for (Class c = impl.getClass(); c != null && !c.equals(Object.class); c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field field = c.getDeclaredField("extraParameters");
                field.setAccessible(true);
                Object value = field.get(impl);
                // If the field exists but does not hold a Map, the method returns null at once and
                // does not search further up the chain.
                return value instanceof java.util.Map ? (java.util.Map<?, ?>) value : null;
            } catch (NoSuchFieldException ignored) {
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    private Object resolveImpl(Object view) {
        for (Class c = view.getClass(); c != null && !c.equals(Object.class); c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field[] fields = c.getDeclaredFields();
                java.lang.reflect.Field field = null;
                for (java.lang.reflect.Field f : fields) {
                    // Fields are matched only by the simple name of their type, and the first
                    // match in declaration order wins.
                    if (f.getType().getSimpleName().equals("MaxAdViewImpl")) {
                        field = f;
                        break;
                    }
                }
                if (field == null) continue;
                field.setAccessible(true);
                return field.get(view);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    private long unreadable(String reason) {
        // compareAndSet lets only the first unreadable call log. Later calls with any reason stay
        // silent but still return -1.
        if (unreadableReported.compareAndSet(false, true)) {
            WildLogger.INSTANCE.log("[Banner] viewability flags unreadable reason=" + reason, LogLevel.WARNING);
        }
        return -1L;
    }

    @NotNull
    public final AtomicBoolean getUnreadableReported$max_mediation_release() {
        return unreadableReported;
    }

    public final long readBannerViewabilityFlags(@Nullable Object view) {
        // A null view is reported with the same NO_IMPL reason as a view with no matching field.
        if (view == null) return unreadable("NO_IMPL");
        Object impl = resolveImpl(view);
        if (impl == null) return unreadable("NO_IMPL");
        java.util.Map<?, ?> params = paramsMap(impl);
        if (params == null) return unreadable("NO_PARAMS");
        Object raw = params.get(VIEWABILITY_FLAGS_KEY);
        if (raw == null) return -1L;
        Number n = raw instanceof Number ? (Number) raw : null;
        if (n == null) return unreadable("NOT_A_NUMBER");
        // Any Number is accepted. An Integer 3 gives 3, and a Double 2.9 is truncated to 2 by
        // longValue.
        return n.longValue();
    }
}
