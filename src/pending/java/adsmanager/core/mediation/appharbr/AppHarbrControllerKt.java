/*
 * Detects the Android main thread by comparing the current Looper with the main Looper, and runs a
 * block either inline when already there or posted through MainThreadDelayedRunner otherwise.
 */
package adsmanager.core.mediation.appharbr;

import adsmanager.core.internal.MainThreadDelayedRunner;

import android.os.Looper;

import org.jetbrains.annotations.NotNull;

import tennis.ads.Callback0;
import tennis.ads.ObjectChecks;

public final class AppHarbrControllerKt {
    public static final boolean isMainThread() {
        return ObjectChecks.areEqual(Looper.myLooper(), Looper.getMainLooper());
    }

    public static final void runOnMain(@NotNull final Callback0 block) {
        if (isMainThread()) {
            block.invoke();
        } else {
            MainThreadDelayedRunner.INSTANCE.post(block);
        }
    }
}
