/*
 * Abstracts testing for the main thread and posting work to it. Android implements this with a
 * Handler on the main Looper that is created on first use.
 */
package adsmanager.core.adqualitykit.monitors;

import android.os.Handler;
import android.os.Looper;

import org.jetbrains.annotations.NotNull;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/** Main-thread runner. */
public interface MainThread {

    boolean isCurrent();

    void post(@NotNull Function0<Unit> task);

    /** {@link MainThread} backed by the Android main Looper; the handler is created lazily. */
    final class Android implements MainThread {

        @NotNull
        public static final MainThread.Android INSTANCE = new MainThread.Android();

        @NotNull
        private static final Lazy<Handler> handler$delegate;

        static {
            Function0<Handler> supplier = Android::createHandler;
            handler$delegate = LazyKt.lazy(supplier);
        }

        private Android() {}

        /**
         * Runs the task synchronously on the calling thread.
         */
        public static void runTask(Function0<Unit> task) {
            post$lambda$0(task);
        }

        /**
         * Builds a new Handler on the main Looper on every call; getHandler instead keeps the
         * lazily created one.
         */
        public static Handler createHandler() {
            return handler_delegate$lambda$0();
        }

        private final Handler getHandler() {
            return handler$delegate.getValue();
        }

        private static final Handler handler_delegate$lambda$0() {
            return new Handler(Looper.getMainLooper());
        }

        private static final void post$lambda$0(Function0<Unit> task) {
            task.invoke();
        }

        @Override
        public boolean isCurrent() {
            // Looper.myLooper() is null on a thread without a Looper, so such threads report
            // false.
            return Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper());
        }

        @Override
        public void post(@NotNull Function0<Unit> task) {
            // Always queues, even when already on the main thread, so the task runs after the
            // current message and never inline.
            getHandler().post(() -> runTask(task));
        }
    }
}
