/*
 * Detects the Android main thread by comparing the current Looper with the main Looper, and runs a
 * block either inline when already there or posted through MainThreadDelayedRunner otherwise.
 */
package adsmanager.core.mediation.appharbr;

import adsmanager.core.internal.MainThreadDelayedRunner;

import android.os.Looper;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class AppHarbrControllerKt {
    public static final boolean isMainThread() {
        return Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper());
    }

    public static final void runOnMain(@NotNull final Function0<Unit> block) {
        if (isMainThread()) {
            block.invoke();
        } else {
            MainThreadDelayedRunner.INSTANCE.post(block);
        }
    }
}
