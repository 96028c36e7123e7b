/*
 * A `MaxAdView` banner that acts as the host for `BannerRefreshSmoothing`. The smoothing object
 * calls `capture` to snapshot the current ad content and `isBlank` to test a snapshot. The view
 * then paints the stored snapshot just above its background child, so that content stays visible
 * while the banner swaps ads. Every child-removal path tells the smoothing whether ad content is
 * about to go, and does so before the removal happens. Adding a child, being hidden and detaching
 * are forwarded the same way, and `markDestroying` is passed through on request.
 */
package adsmanager.core.mediation.max;

import adsmanager.core.api.LogLevel;
import adsmanager.core.internal.MainThreadDelayedRunner;
import adsmanager.core.utils.WildLogger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.ads.MaxAdView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class SmoothingMaxAdView extends MaxAdView implements BannerRefreshSmoothing.SnapshotHost {
    @NotNull
    public static final Companion Companion = new Companion(null);
    /**
     * Fixed to `UNDER_AD`, so only the `drawChild` path paints the snapshot and the `dispatchDraw`
     * branch never runs.
     */
    @NotNull
    private static final SnapshotLayer SNAPSHOT_LAYER = SnapshotLayer.UNDER_AD;
    /**
     * Static and process-wide: `compareAndSet` lets the video-view count be logged at most once
     * per process.
     */
    @NotNull
    private static final AtomicBoolean videoViewsReported = new AtomicBoolean(false);
    /**
     * Whatever child sits at index 0 once the superclass constructor finishes. It is left out of
     * captures and does not count as ad content when views are removed.
     */
    @Nullable
    private View backgroundChild;
    /**
     * One-row pixel scratch buffer kept between `isBlank` calls, reallocated only when the bitmap
     * width changes.
     */
    @Nullable
    private int[] rowBuffer;
    /**
     * Capture target reused while the view size stays the same. `releaseBuffer` drops it, so the
     * next capture allocates a new one.
     */
    @Nullable
    private Bitmap reusableBitmap;
    @Nullable
    private BannerRefreshSmoothing smoothing;
    /**
     * Flag 2 is `Paint.FILTER_BITMAP_FLAG`, which smooths the snapshot when it is scaled to a
     * different view size.
     */
    @NotNull
    private final Paint snapshotPaint = new Paint(2);
    /**
     * These rects are reused on every draw, so drawing allocates nothing.
     */
    @NotNull
    private final Rect snapshotSource = new Rect();
    @NotNull
    private final Rect snapshotBounds = new Rect();

    public enum SnapshotLayer {
        UNDER_AD,
        OVER_AD
    }

    @Override
    public boolean isShownOnScreen() {
        return isShown();
    }

    @Override
    public void invalidateHost() {
        invalidate();
    }

    @Override
    public int getWidthPx() {
        return getWidth();
    }

    @Override
    public int getHeightPx() {
        return getHeight();
    }

    public SmoothingMaxAdView(@NotNull String adUnitId, @NotNull MaxAdFormat adFormat, @NotNull MaxAdViewConfiguration configuration, int refreshSmoothingSeconds) {
        super(adUnitId, adFormat, configuration);
        bind(refreshSmoothingSeconds);
    }

    public SmoothingMaxAdView(@NotNull String adUnitId, @NotNull MaxAdFormat adFormat, @NotNull Context context, int refreshSmoothingSeconds) {
        super(adUnitId, adFormat, context);
        bind(refreshSmoothingSeconds);
    }

    public static boolean isMainThread() {
        return bind$lambda$0();
    }

    private static final boolean bind$lambda$0() {
        return Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper());
    }

    private final void bind(int refreshSmoothingSeconds) {
        // The first child is the view's own background; ad content is added after it.
        this.backgroundChild = getChildAt(0);
        // Runs after `super`, so the children the superclass added already exist. In the trailing
        // `null, 16, null`, mask 16 (1 << 4) makes the fifth constructor argument take its
        // default.
        this.smoothing = new BannerRefreshSmoothing(this, refreshSmoothingSeconds, SmoothingMaxAdView::isMainThread, MainThreadDelayedRunner.INSTANCE, null, 16, null);
    }

    @Override
    public boolean isBlank(@NotNull Bitmap bitmap) {
        int[] scratch = this.rowBuffer;
        // For a 320 px wide bitmap the scratch array holds 320 ints. It is replaced only when the
        // width differs.
        if (scratch == null || scratch.length != bitmap.getWidth()) {
            scratch = new int[bitmap.getWidth()];
            this.rowBuffer = scratch;
        }
        return Companion.isFullyTransparent$max_mediation_release(bitmap, scratch);
    }

    @Override
    @NotNull
    public Bitmap capture() {
        Bitmap buf = this.reusableBitmap;
        if (buf == null || buf.getWidth() != getWidth() || buf.getHeight() != getHeight()) {
            buf = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            this.reusableBitmap = buf;
        }
        // Clears the reused bitmap to fully transparent, so pixels from the previous capture
        // cannot remain in areas the children do not paint.
        buf.eraseColor(0);
        Canvas canvas = new Canvas(buf);
        Iterable<Integer> childIndices = RangesKt.until(0, getChildCount());
        List<View> children = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(childIndices, 10));
        Iterator<Integer> iterator = childIndices.iterator();
        while (iterator.hasNext()) {
            children.add(getChildAt(((IntIterator) iterator).nextInt()));
        }
        List<View> visibleChildren = new ArrayList<>();
        for (View child : children) {
            // Visibility 0 is `View.VISIBLE`. The background is skipped so that a capture of an
            // empty banner stays transparent and `isBlank` can detect it.
            if (child != this.backgroundChild && child.getVisibility() == 0) {
                visibleChildren.add(child);
            }
        }
        for (View child : visibleChildren) {
            int state = canvas.save();
            // Each child draws in its own coordinates, so the canvas is shifted to the child's
            // position and then restored before the next child.
            canvas.translate(child.getLeft(), child.getTop());
            child.draw(canvas);
            canvas.restoreToCount(state);
        }
        // Runs after the normal drawing, so video frames land on top of the empty areas that
        // drawing left where video was.
        drawVideoSurfaces(canvas, visibleChildren);
        return buf;
    }

    // Regular drawing leaves video surfaces empty, so texture frames are copied in separately.
    private final void drawVideoSurfaces(Canvas canvas, List<? extends View> debugSource) {
        int[] rootXY = new int[2];
        // Window positions are turned into view-relative ones. With this view at window (0, 1000)
        // and a texture at (10, 1020), the frame is drawn at (10, 20).
        getLocationInWindow(rootXY);
        int[] xy = new int[2];
        ArrayDeque<View> queue = new ArrayDeque<View>(debugSource);
        int surfaceCount = 0;
        int textureCount = 0;
        while (!queue.isEmpty()) {
            // Taking from the end while appending children makes this a depth-first walk. Hidden
            // views are skipped together with their whole subtree.
            View view = queue.removeLast();
            if (view.getVisibility() != 0) {
                continue;
            }
            if (view instanceof SurfaceView) {
                // Surface views are only counted, because their content cannot be read back here.
                surfaceCount++;
            } else if (view instanceof TextureView) {
                textureCount++;
                TextureView tv = (TextureView) view;
                Bitmap bitmap;
                if (tv.isAvailable()) {
                    // `getBitmap` returns a new bitmap, which is recycled right after it is drawn.
                    // Nothing is drawn while the texture is unavailable.
                    bitmap = tv.getBitmap();
                } else {
                    bitmap = null;
                }
                if (bitmap != null) {
                    view.getLocationInWindow(xy);
                    int left = xy[0] - rootXY[0];
                    int top = xy[1] - rootXY[1];
                    // The frame is stretched to the texture view's current width and height.
                    canvas.drawBitmap(bitmap, null, new Rect(left, top, tv.getWidth() + left, tv.getHeight() + top), null);
                    bitmap.recycle();
                }
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                int childCount = group.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = group.getChildAt(i);
                    queue.addLast(child);
                }
            }
        }
        if (surfaceCount + textureCount > 0) {
            WildLogger wildLogger = WildLogger.INSTANCE;
            LogLevel logLevel = LogLevel.DEBUG;
            if (wildLogger.isLoggable(logLevel) && videoViewsReported.compareAndSet(false, true)) {
                wildLogger.log("[Banner] refresh smoothing video views surface_views=" + surfaceCount + " texture_views=" + textureCount, logLevel);
            }
        }
    }

    private final void drawSnapshot(Canvas canvas) {
        Bitmap bitmap;
        BannerRefreshSmoothing bannerRefreshSmoothing = this.smoothing;
        if (bannerRefreshSmoothing != null && (bitmap = bannerRefreshSmoothing.getSnapshot()) != null) {
            // A view of zero width or height gets nothing painted, even when a snapshot exists.
            if (getWidth() <= 0 || getHeight() <= 0) {
                bitmap = null;
            }
            if (bitmap != null) {
                Bitmap source = bitmap;
                this.snapshotSource.set(0, 0, source.getWidth(), source.getHeight());
                this.snapshotBounds.set(0, 0, getWidth(), getHeight());
                // The whole snapshot is scaled to the current bounds. For example, a 640×100
                // snapshot is drawn into a 320×50 view.
                canvas.drawBitmap(source, this.snapshotSource, this.snapshotBounds, this.snapshotPaint);
            }
        }
    }

    @Override
    public void dispatchDraw(@NotNull Canvas canvas) {
        super.dispatchDraw(canvas);
        if (SNAPSHOT_LAYER == SnapshotLayer.OVER_AD) {
            drawSnapshot(canvas);
        }
    }

    @Override
    public boolean drawChild(@NotNull Canvas canvas, @NotNull View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        // Painting right after the background puts the snapshot beneath every later child, so new
        // ad content covers it as soon as it draws.
        if (SNAPSHOT_LAYER == SnapshotLayer.UNDER_AD && child == this.backgroundChild) {
            drawSnapshot(canvas);
        }
        return more;
    }

    // True when any child in the given range other than the background would be removed.
    private final boolean removesAdContent(int firstIndex, int removeCount) {
        // The range is clamped to the existing children and a negative start becomes 0. For
        // example, with 3 children and the background at index 0, `(0, 1)` gives false and `(0,
        // 2)` gives true because index 1 is ad content.
        int end = Math.min(firstIndex + removeCount, getChildCount());
        int i = Math.max(firstIndex, 0);
        if (i < end) {
            while (true) {
                View it = getChildAt(i);
                if (it == null || it == this.backgroundChild) {
                    if (i + 1 >= end) {
                        break;
                    }
                    i++;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every removal override calls this before `super`, because the decision depends on children
     * that the removal is about to take away.
     */
    private final void beforeRemoval(boolean removesContent) {
        BannerRefreshSmoothing bannerRefreshSmoothing = this.smoothing;
        if (bannerRefreshSmoothing != null) {
            bannerRefreshSmoothing.beforeRemoval(removesContent);
        }
    }

    @Override
    public void removeAllViews() {
        beforeRemoval(removesAdContent(0, getChildCount()));
        super.removeAllViews();
    }

    @Override
    public void removeAllViewsInLayout() {
        beforeRemoval(removesAdContent(0, getChildCount()));
        super.removeAllViewsInLayout();
    }

    @Override
    public void removeViewAt(int index) {
        beforeRemoval(removesAdContent(index, 1));
        super.removeViewAt(index);
    }

    @Override
    public void removeView(@Nullable View view) {
        boolean z = false;
        // True only when the view is currently a child of this view and is not the background.
        // Null or foreign views report false.
        if (view != null && view != this.backgroundChild && indexOfChild(view) >= 0) {
            z = true;
        }
        beforeRemoval(z);
        super.removeView(view);
    }

    @Override
    public void removeViewInLayout(@Nullable View view) {
        boolean z = false;
        if (view != null && view != this.backgroundChild && indexOfChild(view) >= 0) {
            z = true;
        }
        beforeRemoval(z);
        super.removeViewInLayout(view);
    }

    @Override
    public void removeViews(int start, int count) {
        beforeRemoval(removesAdContent(start, count));
        super.removeViews(start, count);
    }

    @Override
    public void removeViewsInLayout(int start, int count) {
        beforeRemoval(removesAdContent(start, count));
        super.removeViewsInLayout(start, count);
    }

    @Override
    public void releaseBuffer() {
        this.reusableBitmap = null;
    }

    public final void markDestroying() {
        BannerRefreshSmoothing bannerRefreshSmoothing = this.smoothing;
        if (bannerRefreshSmoothing != null) {
            bannerRefreshSmoothing.markDestroying();
        }
    }

    @Override
    public void onViewAdded(@Nullable View child) {
        // Called by the framework for each child added, including ones added during the superclass
        // constructor while `smoothing` is still null.
        super.onViewAdded(child);
        BannerRefreshSmoothing bannerRefreshSmoothing = this.smoothing;
        if (bannerRefreshSmoothing != null) {
            bannerRefreshSmoothing.onChildAdded();
        }
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // Only the change to hidden is passed on. Becoming visible again is not reported.
        if (!isVisible) {
            BannerRefreshSmoothing bannerRefreshSmoothing = this.smoothing;
            if (bannerRefreshSmoothing != null) {
                bannerRefreshSmoothing.onHidden();
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // The smoothing is told before the superclass finishes detaching.
        BannerRefreshSmoothing bannerRefreshSmoothing = this.smoothing;
        if (bannerRefreshSmoothing != null) {
            bannerRefreshSmoothing.onDetached();
        }
        super.onDetachedFromWindow();
    }

    public static final class Companion {
        private Companion() {
        }

        @NotNull
        public final AtomicBoolean getVideoViewsReported$max_mediation_release() {
            return SmoothingMaxAdView.videoViewsReported;
        }

        /**
         * The `row` length must equal the bitmap width, since `getPixels` fills exactly one row
         * each time. Only one row is held in memory, rather than width × height ints.
         */
        public final boolean isFullyTransparent$max_mediation_release(@NotNull Bitmap bitmap, @NotNull int[] row) {
            int y = 0;
            int height = bitmap.getHeight();
            while (y < height) {
                bitmap.getPixels(row, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
                for (int pixel : row) {
                    // Returns false at the first pixel with non-zero alpha. A bitmap with zero
                    // height falls through and counts as transparent.
                    if (Color.alpha(pixel) != 0) {
                        return false;
                    }
                }
                y++;
            }
            return true;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
