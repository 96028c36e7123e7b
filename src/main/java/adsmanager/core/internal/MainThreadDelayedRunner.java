/*
 * Runs a block on the Android main thread after a delay, through one Handler bound to the main
 * Looper and created lazily on the first schedule. The handle that schedule returns removes the
 * pending post, so cancelling before the delay ends keeps the block from running.
 */
package adsmanager.core.internal;

import android.os.Handler;
import android.os.Looper;

import org.jetbrains.annotations.NotNull;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;


public final class MainThreadDelayedRunner implements DelayedRunner {

    @NotNull public static final MainThreadDelayedRunner INSTANCE = new MainThreadDelayedRunner();

    /**
     * Declared after INSTANCE, which the method reference binds; in the other order the reference
     * would be taken on null and throw.
     */
    @NotNull private static final Lazy handlerLazy = LazyKt.lazy(INSTANCE::mainHandler);

    private MainThreadDelayedRunner() {}

    private final Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    private final Handler getHandler() {
        return (Handler) handlerLazy.getValue();
    }

    @NotNull
    @Override
    public DelayedHandle schedule(long delayMs, @NotNull Function0 block) {
        // One Runnable instance is posted and later removed, so the handle cancels exactly this
        // post.
        Runnable runnable = () -> block.invoke();
        getHandler().postDelayed(runnable, delayMs);
        return () -> getHandler().removeCallbacks(runnable);
    }
}
