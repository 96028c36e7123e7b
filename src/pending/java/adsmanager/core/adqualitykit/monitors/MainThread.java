/*
 * Abstracts testing for the main thread and posting work to it. Android implements this with a
 * Handler on the main Looper that is created on first use.
 */
package adsmanager.core.adqualitykit.monitors;

import android.os.Handler;
import android.os.Looper;

import org.jetbrains.annotations.NotNull;

import tennis.ads.HandlerSupplier;
import tennis.ads.Intrinsics;
import tennis.ads.LazyValue;
import tennis.ads.SafeLazy;
import tennis.ads.Task;
import tennis.ads.TaskRunnable;

/** Main-thread runner. */
public interface MainThread {

    boolean isCurrent();

    void post(@NotNull Task task);

    /** {@link MainThread} backed by the Android main Looper; the handler is created lazily. */
    final class Android implements MainThread {

        @NotNull
        public static final MainThread.Android INSTANCE = new MainThread.Android();

        @NotNull
        private static final LazyValue handler$delegate;

        static {
            HandlerSupplier supplier = new HandlerSupplier(0);
            handler$delegate = new SafeLazy(supplier);
        }

        private Android() {}

        /**
         * Runs the task synchronously on the calling thread.
         */
        public static void runTask(Task task) {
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
            return (Handler) handler$delegate.getValue();
        }

        private static final Handler handler_delegate$lambda$0() {
            return new Handler(Looper.getMainLooper());
        }

        private static final void post$lambda$0(Task task) {
            task.invoke();
        }

        @Override
        public boolean isCurrent() {
            // Looper.myLooper() is null on a thread without a Looper, so such threads report
            // false.
            return Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper());
        }

        @Override
        public void post(@NotNull Task task) {
            // Always queues, even when already on the main thread, so the task runs after the
            // current message and never inline.
            getHandler().post(new TaskRunnable(task, 6));
        }
    }
}
