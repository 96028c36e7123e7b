/*
 * Holds process-wide ad state in static fields and drives refreshes. refresh refreshes the
 * session, or posts a task to the main thread when none exists. It then arms the shared timer's
 * next tick on the timer's handler. reset queues a task on the single background thread and
 * restarts the timer's clock. timer must be set before refresh runs, because refresh locks it
 * without a null check.
 */
package tennis.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.moloco.sdk.internal.publisher.k;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AdRuntime {

    public static Context context;
    public static AdSession session;
    public static RefreshTimer timer;
    public static AdLoader loader;

    /**
     * With a single thread, submitted tasks run one at a time in the order they were submitted.
     */
    public static final ExecutorService backgroundExecutor =
            Executors.newFixedThreadPool(1);

    public static final Handler mainHandler =
            new Handler(Looper.getMainLooper());

    public static void postToMain(Runnable runnable) {
        mainHandler.post(new WrappedRunnable(2, runnable));
    }

    public static int retrySeconds = 30;
    public static long pollSeconds = 30L;

    public static void refresh() {
        if (session == null) {
            postToMain(new RuntimeTask(18));
        } else {
            session.refresh();
        }
        molocoSdk.b();
        RefreshTimer refreshTimer = timer;
        synchronized (refreshTimer) {
            long intervalSeconds = refreshTimer.intervalSeconds;
            // Schedule the next tick only when an interval is set and none is pending
            if (intervalSeconds * 1000L > 0L && !refreshTimer.scheduled) {
                // Setting the flag before posting keeps repeated refresh calls from stacking extra
                // ticks. With an interval of 30 seconds, the tick is posted 30000 ms later.
                refreshTimer.scheduled = true;
                long delayMillis = intervalSeconds * 1000L;
                // This re-enters the monitor the thread already holds, so it cannot block here.
                synchronized (refreshTimer) {
                    if (refreshTimer.scheduled) {
                        refreshTimer.handler.postDelayed(refreshTimer.tickTask, delayMillis);
                    }
                }
            }
        }
    }

    public static void reset() {
        backgroundExecutor.execute(new RuntimeTask(17));
        RefreshTimer refreshTimer = timer;
        // Unlike refresh, reset tolerates an unset timer. Start time and count change under the
        // timer's lock, so code holding that lock sees both change together.
        if (refreshTimer != null) {
            synchronized (refreshTimer) {
                refreshTimer.startMillis = System.currentTimeMillis();
                refreshTimer.tickCount = 0;
            }
        }
    }

    public static k molocoSdk;
}
