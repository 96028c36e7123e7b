/*
 * Keeps a bitmap snapshot of the banner while one ad is swapped for another, and exposes it
 * through getSnapshot for the host to redraw. On the main thread, beforeRemoval opens a swap
 * window and captures the host through SnapshotHost. It discards failed or blank captures and
 * schedules clear after holdMs. onChildAdded closes the window, and otherwise a zero-delay
 * scheduled task closes it. onHidden, onDetached and markDestroying all lead to clear, and the
 * last two also release the host buffer. Only destroying is volatile; markDestroying called off
 * the main thread posts its cleanup through the scheduler.
 */
package adsmanager.core.mediation.max;

import adsmanager.core.api.LogLevel;
import adsmanager.core.internal.DelayedHandle;
import adsmanager.core.internal.DelayedRunner;
import adsmanager.core.utils.WildLogger;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BannerRefreshSmoothing {

    @NotNull
    public static final Companion Companion = new Companion();
    /**
     * This is the upper bound used by clampHoldMs. The constructor does not clamp holdMs itself.
     */
    private static final int MAX_HOLD_MS = 2000;
    @NotNull
    private static final AtomicBoolean sessionCaptureFailureReported = new AtomicBoolean(false);
    @NotNull
    private final SnapshotHost host;
    private final int holdMs;
    @NotNull
    private final Function0<Boolean> isMainThread;
    @NotNull
    private final DelayedRunner scheduler;
    @NotNull
    private final AtomicBoolean captureFailureReported;
    @Nullable
    private Bitmap snapshot;
    @Nullable
    private DelayedHandle pendingClear;
    @Nullable
    private DelayedHandle pendingSwapClose;
    private boolean swapOpen;
    /**
     * This field is volatile because markDestroying may set it from another thread before its
     * cleanup is posted to the main thread.
     */
    private volatile boolean destroying;

    public interface SnapshotHost {
        boolean isShownOnScreen();

        int getWidthPx();

        int getHeightPx();

        @org.jetbrains.annotations.Nullable
        Bitmap capture();

        boolean isBlank(@NotNull Bitmap bitmap);

        void invalidateHost();

        void releaseBuffer();
    }

    public static final class Companion {
        private Companion() {
        }

        public static int clampHoldMs(int requested) {
            // Out-of-range values are pulled into 0 to 2000 ms: -5 becomes 0 and 5000 becomes
            // 2000. A result of 0 disables capture in beforeRemoval.
            return RangesKt.coerceIn(requested, 0, BannerRefreshSmoothing.MAX_HOLD_MS);
        }
    }

    public BannerRefreshSmoothing(@NotNull SnapshotHost host, int holdMs, @NotNull Function0<Boolean> isMainThread, @NotNull DelayedRunner scheduler, @NotNull AtomicBoolean captureFailureReported) {
        this.host = host;
        this.holdMs = holdMs;
        this.isMainThread = isMainThread;
        this.scheduler = scheduler;
        this.captureFailureReported = captureFailureReported;
    }

    /* synthetic */ public BannerRefreshSmoothing(SnapshotHost snapshotHost, int i, Function0 function0, DelayedRunner delayedRunner, AtomicBoolean atomicBoolean, int i2, DefaultConstructorMarker defaultConstructorMarker) {
        // Bit 16 marks the fifth argument as omitted, which selects the shared
        // sessionCaptureFailureReported flag.
        this(snapshotHost, i, function0, delayedRunner, (i2 & 16) != 0 ? sessionCaptureFailureReported : atomicBoolean);
    }

    @org.jetbrains.annotations.Nullable
    public final Bitmap getSnapshot() {
        return this.snapshot;
    }

    public final void beforeRemoval(boolean animate) {
        // The swapOpen check stops a second capture while a swap is still waiting for its new
        // child.
        if (!((Boolean) this.isMainThread.invoke()).booleanValue() || this.destroying || this.holdMs <= 0 || this.swapOpen || !animate) {
            return;
        }
        // The window is opened before the visibility and size checks, so even a removal that
        // captures nothing still marks the swap.
        openSwap();
        if (!this.host.isShownOnScreen()) {
            return;
        }
        int w = this.host.getWidthPx();
        int h = this.host.getHeightPx();
        if (w <= 0 || h <= 0) {
            return;
        }
        // The timing is used only in the debug log lines.
        long tStart = System.nanoTime();
        Bitmap bitmap = null;
        try {
            bitmap = this.host.capture();
        } catch (Exception e) {
            reportCaptureFailure(e);
        } catch (OutOfMemoryError e2) {
            reportCaptureFailure(e2);
        }
        // A failed or null capture also drops any earlier snapshot, so a stale image is never kept
        // across the swap.
        if (bitmap == null) {
            clear();
            return;
        }
        long tMs = (System.nanoTime() - tStart) / 1000000;
        if (this.host.isBlank(bitmap)) {
            clear();
            WildLogger logger = WildLogger.INSTANCE;
            LogLevel logLevelDebug = LogLevel.DEBUG;
            if (logger.isLoggable(logLevelDebug)) {
                logger.log("[Banner] refresh smoothing skipped reason=BLANK capture_ms=" + tMs, logLevelDebug);
                return;
            }
            return;
        }
        // The earlier timer is cancelled so it cannot clear the new snapshot early.
        DelayedHandle delayedHandle = this.pendingClear;
        if (delayedHandle != null) {
            delayedHandle.cancel();
        }
        this.snapshot = bitmap;
        // With holdMs 300, the snapshot is dropped 300 ms later unless clear runs sooner.
        this.pendingClear = this.scheduler.schedule(this.holdMs, () -> beforeRemoval$lambda$1(this));
        this.host.invalidateHost();
        WildLogger logger2 = WildLogger.INSTANCE;
        LogLevel logLevelDebug2 = LogLevel.DEBUG;
        if (logger2.isLoggable(logLevelDebug2)) {
            logger2.log("[Banner] refresh smoothing snapshot width=" + w + " height=" + h + " capture_ms=" + tMs, logLevelDebug2);
        }
    }

    private static Unit beforeRemoval$lambda$1(BannerRefreshSmoothing bannerRefreshSmoothing) {
        bannerRefreshSmoothing.clear();
        return Unit.INSTANCE;
    }

    /**
     * A new child has arrived, so the pending close task is cancelled and the NO_ADD log is not
     * emitted.
     */
    public final void onChildAdded() {
        this.swapOpen = false;
        DelayedHandle delayedHandle = this.pendingSwapClose;
        if (delayedHandle != null) {
            delayedHandle.cancel();
        }
        this.pendingSwapClose = null;
    }

    public final void markDestroying() {
        this.destroying = true;
        // On the main thread the cleanup runs at once. Otherwise it is posted so the snapshot and
        // buffer are touched only from the scheduler's thread.
        if (((Boolean) this.isMainThread.invoke()).booleanValue()) {
            clearAndRelease();
        } else {
            this.scheduler.post(() -> markDestroying$lambda$0(this));
        }
    }

    private static Unit markDestroying$lambda$0(BannerRefreshSmoothing bannerRefreshSmoothing) {
        bannerRefreshSmoothing.clearAndRelease();
        return Unit.INSTANCE;
    }

    public final void onDetached() {
        clearAndRelease();
    }

    public final void onHidden() {
        clear();
    }

    private final void openSwap() {
        this.swapOpen = true;
        // The zero-delay task closes the window when it runs, unless onChildAdded cancels it
        // first.
        this.pendingSwapClose = this.scheduler.schedule(0L, () -> openSwap$lambda$0(this));
    }

    private static Unit openSwap$lambda$0(BannerRefreshSmoothing bannerRefreshSmoothing) {
        bannerRefreshSmoothing.pendingSwapClose = null;
        bannerRefreshSmoothing.swapOpen = false;
        WildLogger logger = WildLogger.INSTANCE;
        LogLevel logLevelDebug = LogLevel.DEBUG;
        if (logger.isLoggable(logLevelDebug)) {
            logger.log("[Banner] refresh smoothing swap closed reason=NO_ADD", logLevelDebug);
            return Unit.INSTANCE;
        }
        return Unit.INSTANCE;
    }

    private final void clearAndRelease() {
        clear();
        this.host.releaseBuffer();
    }

    /**
     * The pending timer is cancelled even when there is no snapshot. The host is invalidated and
     * the log written only when a snapshot was actually dropped.
     */
    private final void clear() {
        DelayedHandle delayedHandle = this.pendingClear;
        if (delayedHandle != null) {
            delayedHandle.cancel();
        }
        this.pendingClear = null;
        if (this.snapshot == null) {
            return;
        }
        this.snapshot = null;
        this.host.invalidateHost();
        WildLogger logger = WildLogger.INSTANCE;
        LogLevel logLevelDebug = LogLevel.DEBUG;
        if (logger.isLoggable(logLevelDebug)) {
            logger.log("[Banner] refresh smoothing cleared", logLevelDebug);
        }
    }

    private final void reportCaptureFailure(Throwable e) {
        // One flag covers all capture failures, so only the first Exception or OutOfMemoryError is
        // logged.
        if (this.captureFailureReported.compareAndSet(false, true)) {
            WildLogger.INSTANCE.log("[Banner] refresh smoothing skipped reason=CAPTURE_FAILED", LogLevel.WARNING, e);
        }
    }
}
