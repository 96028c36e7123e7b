/*
 * Substitutes a fixed constant advertising ID and a limit-ad-tracking value of true for the real
 * ones, and logs the nearest outside callers each time it does. The two intercept methods return
 * null to mean no substitution. That happens when the shared defaultAdIdSwapper reports the swap
 * disabled, or when the current thread has the bypass flag set. getOriginalId and
 * getOriginalIsLimitAdTrackingEnabled raise that thread-local flag around their reads of
 * AdvertisingIdClient.Info, so any intercept call made on the same thread during those reads
 * returns null.
 */
package com.beltatia.ageassurance;

import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AdIdSwapperKt {
    private static final String FAKE_AD_ID = "00000000-0000-0000-0000-000000000000";
    private static final String TAG = "AdIdSwapper";

    /**
     * The flag is per thread, so setting it inside one thread's getOriginal call never affects
     * intercepts running on other threads. A thread that never set it reads null, which
     * isBypassFlagSet treats as false.
     */
    private static final ThreadLocal<Boolean> bypassFlag = new ThreadLocal<>();

    @NotNull
    public static final AdIdSwapper defaultAdIdSwapper = new AdIdSwapper();

    /**
     * Frames whose class name starts with any of these strings are dropped from the caller trace.
     * Matching is by prefix, so the AdIdSwapper entry also drops frames of AdIdSwapperKt and of
     * any other class whose name begins that way.
     */
    private static final List<String> INTERNAL_PREFIXES = CollectionsKt.listOf(new String[]{
            "java.lang.Thread",
            "dalvik.system.VMStack",
            "com.beltatia.ageassurance.AdIdSwapper",
            "com.google.android.gms.ads.identifier.AdvertisingIdClient"
    });

    /**
     * Builds a readable chain of up to five outside callers, each written as class.method and
     * joined by " <- ". Returns "unknown" when every frame was filtered out.
     */
    private static final String getCallerTrace() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        trace.getClass();
        final ArrayList<StackTraceElement> destination = new ArrayList<>();
        for (StackTraceElement element : trace) {
            String className = element.getClassName();
            className.getClass();
            if (!isInternalFrame(className)) {
                destination.add(element);
            }
        }
        // getStackTrace lists innermost frames first, so the first five kept are the nearest
        // callers.
        String result = CollectionsKt.joinToString((Iterable) CollectionsKt.take(destination, 5), " <- ", "", "", -1, "...", new Function1() {
            @Override
            public Object invoke(Object obj) {
                return ((StackTraceElement) obj).getClassName() + "." + ((StackTraceElement) obj).getMethodName();
            }
        });
        return result.length() == 0 ? "unknown" : result;
    }

    public static final boolean isBypassFlagSet() {
        // Compares against true, so a value that was never set (null) counts as not set.
        return Intrinsics.areEqual(bypassFlag.get(), true);
    }

    @Nullable
    public static final String interceptGetId() {
        AdIdSwapper adIdSwapper = defaultAdIdSwapper;
        // The enable check comes first, so a disabled swapper returns null without reading the
        // bypass flag or walking the stack.
        if (!adIdSwapper.isIdentifierSwapEnabled()) {
            return null;
        }
        if (isBypassFlagSet()) {
            return null;
        }
        // The stack walk runs only on the swapping path, so calls that pass through do not pay for
        // it.
        Log.d(TAG, "getId() swapped to fake ID — callers: " + getCallerTrace());
        return "00000000-0000-0000-0000-000000000000";
    }

    @Nullable
    public static final Boolean interceptIsLimitAdTrackingEnabled() {
        AdIdSwapper adIdSwapper = defaultAdIdSwapper;
        if (!adIdSwapper.isIdentifierSwapEnabled()) {
            return null;
        }
        if (isBypassFlagSet()) {
            return null;
        }
        Log.d(TAG, "isLimitAdTrackingEnabled() swapped to true — callers: " + getCallerTrace());
        return true;
    }

    @NotNull
    public static final String getOriginalId(@NotNull AdvertisingIdClient.Info info) {
        info.getClass();
        String id;
        // The flag is cleared in finally, so an exception from getId cannot leave this thread
        // bypassing the swap on later calls.
        bypassFlag.set(true);
        try {
            id = info.getId();
            // A null ID from Info becomes an empty string, which keeps the @NotNull return.
            if (id == null) {
                id = "";
            }
        } finally {
            bypassFlag.set(false);
        }
        return id;
    }

    public static final boolean getOriginalIsLimitAdTrackingEnabled(@NotNull AdvertisingIdClient.Info info) {
        info.getClass();
        boolean isLimitAdTrackingEnabled;
        bypassFlag.set(true);
        try {
            isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
        } finally {
            bypassFlag.set(false);
        }
        return isLimitAdTrackingEnabled;
    }

    private static final boolean isInternalFrame(String className) {
        List<String> list = INTERNAL_PREFIXES;
        // With an empty prefix list nothing counts as internal, and every frame is kept.
        if ((!(list instanceof Collection) || !((Collection<?>) list).isEmpty())) {
            for (Object element : list) {
                if (StringsKt.startsWith(className, (String) element, false)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
