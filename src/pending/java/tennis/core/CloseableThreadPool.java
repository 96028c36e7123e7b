/*
 * Runs tasks on at most one worker thread at a time, fed from an unbounded queue, and shuts the
 * pool down when closed. Every submitted task is wrapped in a TrackedFutureTask that is linked
 * back to this pool.
 */
package tennis.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class CloseableThreadPool extends ThreadPoolExecutor implements AutoCloseable {

    public final ThreadOwner owner;

    public CloseableThreadPool(ThreadOwner owner) {
        // Core and maximum sizes are both 1, so submitted tasks run one after another in queue
        // order.
        super(1, 1, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue());
        this.owner = owner;
        setThreadFactory(new NamedThreadFactory());
        // Lets the single thread exit after one idle minute; a later submission starts a new
        // thread through the named factory.
        allowCoreThreadTimeOut(true);
    }

    @Override
    public final void close() {
        if ((ExecutorService) this == ForkJoinPool.commonPool()) {
            return;
        }
        boolean terminated = isTerminated();
        if (terminated) {
            return;
        }
        shutdown();
        boolean interrupted = false;
        // Waits in one-day steps until termination is confirmed, so close blocks until every
        // queued task has finished.
        while (true) {
            if (terminated) {
                break;
            }
            try {
                boolean terminated2 = awaitTermination(1, TimeUnit.DAYS);
                terminated = terminated2;
            } catch (InterruptedException e) {
                // The first interrupt cancels running and queued work with shutdownNow, and later
                // interrupts only repeat the wait.
                if (!interrupted) {
                    shutdownNow();
                    interrupted = true;
                }
            }
        }
        // Restores the interrupt that was swallowed during the wait, so callers can still see it.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public final RunnableFuture newTaskFor(Runnable runnable, Object value) {
        return new TrackedFutureTask(this, runnable, value);
    }
}
