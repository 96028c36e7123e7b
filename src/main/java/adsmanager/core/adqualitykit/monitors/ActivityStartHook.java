package adsmanager.core.adqualitykit.monitors;

import adsmanager.core.adqualitykit.AdQualityLogger;

import android.content.Intent;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Puts a dynamic proxy in place of the system activity manager so that each activity start can be
 * checked, and blocked, before it happens.
 */
public final class ActivityStartHook {

    private static final int START_SUCCESS = 0;

    @NotNull
    public static final ActivityStartHook INSTANCE = new ActivityStartHook();
    @NotNull
    private static final AdQualityLogger logger = new AdQualityLogger(AdQualityLogger.Component.INIT);

    private ActivityStartHook() {
    }

    private static volatile boolean isInstalled = false;

    /** Set while installed; null means the hook lets every start through. */
    @Nullable
    private static volatile Function1<? super Intent, Boolean> onStart = null;

    /** Handle to the swapped singleton field; restoreIfStillOurs puts the original back. */
    public static final class Replaced {
        private final Object holder;
        private final Field instance;
        private final Object original;
        private final Object proxy;

        public Replaced(final Object holder, final Field instance, final Object original, final Object proxy) {
            this.holder = holder;
            this.instance = instance;
            this.original = original;
            this.proxy = proxy;
        }

        /** Swap the proxy into the singleton. */
        public final void replace() throws IllegalAccessException {
            synchronized (holder) {
                instance.set(holder, proxy);
            }
        }

        /** Put the original back, but only if our proxy is still the one in the singleton. */
        public final boolean restoreIfStillOurs() throws IllegalAccessException {
            synchronized (holder) {
                if (instance.get(holder) != proxy) {
                    return false;
                }
                instance.set(holder, original);
                return true;
            }
        }
    }

    @Nullable
    private static Replaced replaced = null;

    public boolean isInstalled() {
        return isInstalled;
    }

    // Reflection
    private Replaced replaceActivityManagerProxy()
            throws ClassNotFoundException, IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException, InvocationTargetException {

        final Triple<String, String, String> target;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            target = new Triple<>(
                    "android.app.ActivityTaskManager",
                    "IActivityTaskManagerSingleton",
                    "android.app.IActivityTaskManager");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            target = new Triple<>(
                    "android.app.ActivityManager",
                    "IActivityManagerSingleton",
                    "android.app.IActivityManager");
        } else {
            target = new Triple<>(
                    "android.app.ActivityManagerNative",
                    "gDefault",
                    "android.app.IActivityManager");
        }

        final String className = target.getFirst();
        final String fieldName = target.getSecond();
        final String interfaceName = target.getThird();

        final Class<?> holderClass = Class.forName(className);
        final Field singletonField = holderClass.getDeclaredField(fieldName);
        singletonField.setAccessible(true);
        // The android.util.Singleton that holds the activity manager
        final Object singleton = singletonField.get(null);

        final Class<?> singletonClass = Class.forName("android.util.Singleton");
        final Method getMethod = singletonClass.getMethod("get");
        // The system activity manager, that will be wrapped
        final Object systemManager = getMethod.invoke(singleton);

        if (systemManager == null) {
            throw new IllegalStateException(className + " has no activity manager yet");
        }

        final Class<?> activityManagerClass = Class.forName(interfaceName);
        final Object proxy = Proxy.newProxyInstance(
                activityManagerClass.getClassLoader(),
                new Class<?>[]{activityManagerClass},
                new Handler(systemManager));

        final Field instanceField = singletonClass.getDeclaredField("mInstance");
        instanceField.setAccessible(true);

        final Replaced handle = new Replaced(
                Objects.requireNonNull(singleton),
                instanceField,
                systemManager,
                Objects.requireNonNull(proxy));
        handle.replace();
        logger.info("ad quality watching activity starts");

        return handle;
    }

    /**
     * Sets the check that decides whether an activity start may go ahead: it is given each start
     * {@link Intent} and returns false to block it. The activity manager is only swapped on the first
     * successful call; later calls just replace the check.
     *
     * @return whether the hook is in place.
     */
    public synchronized boolean install(@NotNull final Function1<? super Intent, Boolean> onStart) {
        ActivityStartHook.onStart = onStart;
        if (isInstalled) {
            return true;
        }

        try {
            replaced = replaceActivityManagerProxy();
        } catch (Throwable error) {
            isInstalled = false;
            logger.error("ad quality cannot watch activity starts error=%s", error.getClass().getSimpleName());
            return false;
        }
        isInstalled = true;
        return isInstalled;
    }

    /**
     * Proxy handler for the activity manager. A blocked start call returns as if it had succeeded;
     * every other call goes to the original manager. A check that throws is logged and lets the
     * start through.
     */
    public final static class Handler implements InvocationHandler {

        @NotNull
        private final Object original;

        public Handler(@NotNull final Object original) {
            super();
            this.original = original;
        }

        /** False if the check rejects any Intent among the call's arguments. */
        private boolean allowStart(@NotNull final Object[] args) {
            final Function1<? super Intent, Boolean> listener = onStart;
            if (listener == null) {
                return true;
            }

            for (final Object param : args) {
                final List<Intent> intents;
                if (param instanceof Intent) {
                    intents = CollectionsKt.listOf((Intent) param);
                } else if (param instanceof Object[]) {
                    final Object[] subParams = (Object[]) param;
                    final List<Intent> subIntents = new ArrayList<>();
                    for (final Object subParam : subParams) {
                        if (subParam instanceof Intent) {
                            subIntents.add((Intent) subParam);
                        }
                    }
                    intents = subIntents;
                } else {
                    continue;
                }

                for (final Intent intent : intents) {
                    final boolean ok;
                    try {
                        ok = listener.invoke(intent);
                    } catch (Throwable error) {
                        // A failing check never blocks the start.
                        logger.error("ad quality activity start check failed error=%s", error.getClass().getSimpleName());
                        continue;
                    }
                    if (!ok) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        @Nullable
        public Object invoke(@NotNull final Object proxy, @NotNull final Method method, @Nullable final Object[] args)
                throws Throwable {
            final String methodName = method.getName();
            if (methodName.startsWith("startActivit") && args != null && !allowStart(args)) {
                if (!Intrinsics.areEqual(method.getReturnType(), Integer.TYPE)) {
                    return null;
                }
                return START_SUCCESS;
            }

            try {
                return (args == null)
                        ? method.invoke(original)
                        : method.invoke(original, Arrays.copyOf(args, args.length));
            } catch (InvocationTargetException error) {
                throw error.getTargetException();
            }
        }
    }

    /** Clears the check and puts the original activity manager back if our proxy is still in place. */
    public synchronized void uninstall() {
        onStart = null;

        final Replaced handle = replaced;
        if (handle == null) {
            return;
        }

        try {
            if (!handle.restoreIfStillOurs()) {
                return;
            }
            replaced = null;
            isInstalled = false;
            logger.info("ad quality stopped watching activity starts");
        } catch (Throwable error) {
            logger.error("ad quality cannot stop watching activity starts error=%s", error.getClass().getSimpleName());
        }
    }
}
