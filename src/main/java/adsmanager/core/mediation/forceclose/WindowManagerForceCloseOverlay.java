/*
 * Puts a small close button over one activity as a separate window, without touching the
 * activity's own views. attach asks the injected factory for a button, sets its accessibility
 * label and click listener, then adds it to the activity's WindowManager tied to the decor view's
 * window token, placed in the top end corner below the status bar. The added view is kept in
 * button so that detach can remove it later. Each failure along this path ends quietly with no
 * button stored.
 */
package adsmanager.core.mediation.forceclose;

import adsmanager.core.R;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * {@link ForceCloseOverlay} that adds a small close X to the top end corner of the activity window
 * via WindowManager.
 */
public final class WindowManagerForceCloseOverlay implements ForceCloseOverlay {

    /**
     * The close button's dp values, used by closeButtonBitmap, attach and statusBarInsetPx.
     */
    private static final int BUTTON_SIZE_DP = 22;
    private static final int BUTTON_MARGIN_DP = 16;
    /** Extra inset below the status bar. */
    private static final int TOP_CLEARANCE_DP = 45;
    /** Fallback status bar height when the platform dimension is missing. */
    private static final int DEFAULT_STATUS_BAR_DP = 24;
    private static final float BORDER_WIDTH_DP = 1.5f;
    private static final float X_STROKE_DP = 1.5f;
    private static final float X_PADDING_DP = 7f;
    @NotNull
    public static final Companion Companion = new Companion(null);

    private final Activity activity;
    /**
     * Builds the button for attach; the secondary constructor defaults it to newCloseButton, which
     * draws the bitmap below.
     */
    private final Function1<Activity, ImageButton> createButton;
    @Nullable
    private ImageButton button;

    public WindowManagerForceCloseOverlay(@NotNull Activity activity, @NotNull Function1<Activity, ImageButton> createButton) {
        activity.getClass();
        createButton.getClass();
        this.activity = activity;
        this.createButton = createButton;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        /** Draws a filled circle with a light red border and a white X. */
        private final Bitmap closeButtonBitmap(float density) {
            // Example at density 3: sizePx is 66, stroke 4.5, inset 2.25, so the oval spans 2.25
            // to 63.75 and its border stays inside the bitmap.
            float sizePx = BUTTON_SIZE_DP * density;
            int size = (int) sizePx;
            Bitmap bitmapCreateBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmapCreateBitmap.getClass();
            Canvas canvas = new Canvas(bitmapCreateBitmap);
            float strokePx = density * BORDER_WIDTH_DP;
            // Half the stroke width is inset because a stroke is centered on the oval's edge;
            // without the inset the outer half of the border would be clipped.
            float inset = strokePx / 2.0f;
            float end = sizePx - inset;
            RectF rect = new RectF(inset, inset, end, end);
            Paint fill = new Paint(1);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(Color.argb(153, 0, 0, 0));
            canvas.drawOval(rect, fill);
            Paint stroke = new Paint(1);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(strokePx);
            stroke.setColor(Color.rgb(255, 140, 140));
            canvas.drawOval(rect, stroke);
            Paint x = new Paint(1);
            x.setStyle(Paint.Style.STROKE);
            x.setStrokeWidth(strokePx);
            x.setStrokeCap(Paint.Cap.ROUND);
            x.setColor(-1);
            // The X runs between pad and sizePx minus pad on both axes; at density 3 that is 21 to
            // 45, well inside the 66 px circle.
            float pad = density * X_PADDING_DP;
            float far = sizePx - pad;
            canvas.drawLine(pad, pad, far, far, x);
            canvas.drawLine(far, pad, pad, far, x);
            return bitmapCreateBitmap;
        }
    }

    private static final ImageButton buildCloseButton(Activity activity) {
        activity.getClass();
        ImageButton imageButton = new ImageButton(activity);
        imageButton.setImageBitmap(Companion.closeButtonBitmap(activity.getResources().getDisplayMetrics().density));
        imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
        // With no background and no padding, the drawn circle is the whole visible button, and
        // FIT_XY stretches it to the window size.
        imageButton.setBackground(null);
        imageButton.setPadding(0, 0, 0, 0);
        return imageButton;
    }

    public static ImageButton newCloseButton(Activity activity) {
        return buildCloseButton(activity);
    }

    private static final void runCloseAction(Function0<Unit> function0, View view) {
        function0.invoke();
    }

    public static void performClose(Function0<Unit> function0, View view) {
        runCloseAction(function0, view);
    }

    private final int statusBarInsetPx() {
        // getIdentifier returns 0 when the platform dimension is not found, and that selects the
        // 24 dp fallback.
        int i = this.activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return i > 0 ? this.activity.getResources().getDimensionPixelSize(i) : (int) (DEFAULT_STATUS_BAR_DP * this.activity.getResources().getDisplayMetrics().density);
    }

    @Override
    public void attach(@NotNull Function0<Unit> function0) {
        function0.getClass();
        Window window = this.activity.getWindow();
        // Without a window, decor view or window token the activity is not ready to host a
        // sub-window, so attach returns and button stays null.
        if (window == null) {
            return;
        }
        View decorView = window.getDecorView();
        if (decorView == null) {
            return;
        }
        IBinder windowToken = decorView.getWindowToken();
        if (windowToken == null) {
            return;
        }
        float density = this.activity.getResources().getDisplayMetrics().density;
        // The window size matches the bitmap size at the same density, so FIT_XY leaves the image
        // unscaled.
        int sizePx = (int) (BUTTON_SIZE_DP * density);
        int marginPx = (int) (BUTTON_MARGIN_DP * density);
        ImageButton buttonInvoke = this.createButton.invoke(this.activity);
        buttonInvoke.setContentDescription(this.activity.getString(R.string.wild_ads_force_close_content_description));
        buttonInvoke.setOnClickListener(v -> performClose(function0, v));
        // A panel-type window that is not focusable and is translucent, so key input stays with
        // the activity.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(sizePx, sizePx, 1000, 8, -3);
        params.token = windowToken;
        params.gravity = 8388661;
        params.x = marginPx;
        // Example at density 2 with the fallback inset: 32 margin plus 48 status bar plus 90
        // clearance gives y = 170 px down from the top.
        params.y = marginPx + statusBarInsetPx() + ((int) (TOP_CLEARANCE_DP * density));
        // If addView throws, button is not assigned, so a later detach has nothing to remove.
        try {
            this.activity.getWindowManager().addView(buttonInvoke, params);
        } catch (Throwable th) {
            return;
        }
        this.button = buttonInvoke;
    }

    @Override
    public void detach() {
        ImageButton imageButton = this.button;
        if (imageButton != null) {
            // removeView can throw when the window is already gone; the error is ignored and
            // button is cleared either way, so detach can be called repeatedly.
            try {
                this.activity.getWindowManager().removeView(imageButton);
            } catch (Throwable th) {
            }
        }
        this.button = null;
    }

    public WindowManagerForceCloseOverlay(Activity activity, Function1<Activity, ImageButton> function1, int i, DefaultConstructorMarker marker) {
        // Bit 2 of the mask selects the default button factory; the activity is always taken as
        // passed.
        this(activity, (i & 2) != 0 ? WindowManagerForceCloseOverlay::newCloseButton : function1);
    }
}
