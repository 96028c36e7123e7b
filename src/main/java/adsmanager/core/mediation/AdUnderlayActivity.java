/*
 * Shows a full-screen black activity underneath ads. A top-end corner slot first shows a seconds
 * countdown and then swaps to a drawn white close "X". Companion.createIntent launches it with the
 * skip time as an extra. onCreate builds the views and then posts a notification to
 * AdUnderlayController, which registers the close and destroyed callbacks. The countdown starts
 * only when startCountdown is called. The close button acts only after the countdown has finished,
 * and back presses are ignored, so the activity ends through the close button or closeActivity.
 */
package adsmanager.core.mediation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AdUnderlayActivity extends AppCompatActivity {
    @NotNull
    private static final String EXTRA_TIME_TO_SKIP = "extra_time_to_skip";
    @NotNull
    public static final Companion Companion;
    /**
     * Set true only in showCloseButton and never reset; it gates every close-button click.
     */
    private boolean canSkip;
    @Nullable
    private ImageView closeButton;
    @Nullable
    private CountDownTimer countDownTimer;
    /**
     * Set by the controller to clear its activity reference; invoked once from onDestroy.
     */
    @Nullable
    private Function0<Unit> onActivityDestroyed;
    /**
     * Set by the controller to cancel its fallbacks and run its onClose; cleared in onDestroy.
     */
    @Nullable
    private Function0<Unit> onCloseButtonClicked;
    /**
     * Read from the launch intent. The default of 0 makes startCountdown show the close button at
     * once.
     */
    private int timeToSkip;
    @Nullable
    private TextView timerTextView;

    static {
        Companion = new Companion();
    }

    // White "X" drawn with two diagonal strokes, inset by 20% of the width.
    private final Drawable createCloseDrawable() {
        return new Drawable() {
            private final Paint paint;

            {
                Paint strokePaint = new Paint();
                // -1 is opaque white (0xFFFFFFFF).
                strokePaint.setColor(-1);
                // The stroke is 4dp wide, scaled by screen density.
                strokePaint.setStrokeWidth(AdUnderlayActivity.this.getResources().getDisplayMetrics().density * 4.0f);
                strokePaint.setStrokeCap(Paint.Cap.ROUND);
                strokePaint.setAntiAlias(true);
                this.paint = strokePaint;
            }

            @Override
            public void draw(@NotNull Canvas canvas) {
                Rect bounds = getBounds();
                // The inset is 20% of the width, so with 100 px bounds each stroke runs from
                // (20,20) to (80,80) or the mirror of that.
                float inset = bounds.width() * 0.2f;
                canvas.drawLine(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset, paint);
                canvas.drawLine(bounds.right - inset, bounds.top + inset, bounds.left + inset, bounds.bottom - inset, paint);
            }

            @Override
            public int getOpacity() {
                // -3 is PixelFormat.TRANSLUCENT, because the X does not fill its bounds.
                return -3;
            }

            @Override
            public void setAlpha(int alpha) {
                paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                paint.setColorFilter(colorFilter);
            }
        };
    }

    /**
     * Builds the layout. The timer text and the close button share one 48dp slot at the top-end
     * corner below the status bar, and only one of them is visible at a time.
     */
    private final View createContentView(int seconds) {
        FrameLayout frameLayout = new FrameLayout(this);
        // -16777216 is opaque black (0xFF000000); a -1 layout size means MATCH_PARENT.
        frameLayout.setBackgroundColor(-16777216);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        frameLayout.setLayoutParams(layoutParams);
        // At density 2.0 this gives a 96 px button and a 48 px margin.
        int buttonSize = (int)(48.0f * this.getResources().getDisplayMetrics().density);
        int margin = (int)(24.0f * this.getResources().getDisplayMetrics().density);
        TextView textView = new TextView(this);
        textView.setText(String.valueOf(seconds));
        textView.setTextSize(16.0f);
        textView.setTextColor(-1);
        // 17 is Gravity.CENTER; 8388661 below is Gravity.TOP | Gravity.END.
        textView.setGravity(17);
        FrameLayout.LayoutParams timerParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        timerParams.gravity = 8388661;
        timerParams.topMargin = this.getStatusBarHeight() + margin;
        timerParams.setMarginEnd(margin);
        textView.setLayoutParams(timerParams);
        // 8 is View.GONE, so nothing shows until startCountdown picks the timer or the close
        // button.
        textView.setVisibility(8);
        this.timerTextView = textView;
        ImageView imageView = new ImageView(this);
        imageView.setImageDrawable(this.createCloseDrawable());
        imageView.setContentDescription("Close");
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        closeParams.gravity = 8388661;
        closeParams.topMargin = this.getStatusBarHeight() + margin;
        closeParams.setMarginEnd(margin);
        imageView.setLayoutParams(closeParams);
        // 12dp of padding on every side leaves the X a 24dp square inside the 48dp button.
        imageView.setPadding((int)((float)12 * imageView.getResources().getDisplayMetrics().density), (int)((float)12 * imageView.getResources().getDisplayMetrics().density), (int)((float)12 * imageView.getResources().getDisplayMetrics().density), (int)((float)12 * imageView.getResources().getDisplayMetrics().density));
        imageView.setClickable(true);
        imageView.setVisibility(8);
        imageView.setOnClickListener(view -> handleCloseClick(this, view));
        this.closeButton = imageView;
        frameLayout.addView(this.timerTextView);
        frameLayout.addView(this.closeButton);
        return frameLayout;
    }

    /**
     * Clicks do nothing until canSkip is true. The callback runs before closeActivity so the
     * controller cancels its fallbacks and notifies its owner before the activity finishes.
     */
    private static final void handleCloseClick(AdUnderlayActivity adUnderlayActivity, View view) {
        if (adUnderlayActivity.canSkip) {
            Function0<Unit> closeCallback = adUnderlayActivity.onCloseButtonClicked;
            if (closeCallback != null) {
                closeCallback.invoke();
            }
            adUnderlayActivity.closeActivity();
        }
    }

    private final int getStatusBarHeight() {
        // Looks up the system status bar dimension; an identifier of 0 means the resource was not
        // found, and 24dp is used instead.
        int identifier = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (identifier > 0) {
            return this.getResources().getDimensionPixelSize(identifier);
        }
        return (int)(24.0f * this.getResources().getDisplayMetrics().density);
    }

    private static final void notifyActivityCreated(AdUnderlayActivity adUnderlayActivity) {
        AdUnderlayController.Companion.onActivityCreated(adUnderlayActivity);
    }

    private final void setupFullscreen() {
        // Lays the content out edge to edge with transparent bars. Flag 512 is
        // FLAG_LAYOUT_NO_LIMITS and 128 is FLAG_KEEP_SCREEN_ON. The system bars are then hidden
        // and reappear briefly on a swipe.
        WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
        Window window = this.getWindow();
        window.setStatusBarColor(0);
        window.setNavigationBarColor(0);
        window.addFlags(512);
        window.addFlags(128);
        WindowInsetsControllerCompat windowInsetsHelper = new WindowInsetsControllerCompat(this.getWindow(), this.getWindow().getDecorView());
        windowInsetsHelper.hide(WindowInsetsCompat.Type.systemBars());
        windowInsetsHelper.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private final void showCloseButton() {
        // Enabling skip here is what lets handleCloseClick act.
        this.canSkip = true;
        TextView timerView = this.timerTextView;
        if (timerView != null) {
            timerView.setVisibility(8);
        }
        ImageView closeView = this.closeButton;
        if (closeView != null) {
            closeView.setVisibility(0);
        }
    }

    /**
     * Shows the timer at the full value, then counts down once per second and calls
     * showCloseButton when it finishes.
     */
    private final void startSkipTimer(int seconds) {
        TextView timerView = this.timerTextView;
        if (timerView != null) {
            timerView.setText(String.valueOf(seconds));
        }
        if ((timerView = this.timerTextView) != null) {
            timerView.setVisibility(0);
        }
        // An earlier timer is cancelled so that a repeated start does not leave two timers
        // updating the text and finishing.
        CountDownTimer previousTimer = this.countDownTimer;
        if (previousTimer != null) {
            previousTimer.cancel();
        }
        this.countDownTimer = new CountDownTimer((long)(seconds * 1000), 1000L){

            @Override
            public void onFinish() {
                AdUnderlayActivity.this.showCloseButton();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds are floored, so 1 is added to count down from N to 1 rather than
                // from N-1 to 0; for example, 2,400 ms left shows 3.
                int secondsLeft = (int)(millisUntilFinished / 1000L) + 1;
                TextView textView = AdUnderlayActivity.this.timerTextView;
                if (textView != null) {
                    textView.setText(String.valueOf(secondsLeft));
                }
            }
        }.start();
    }

    /**
     * Cancels the timer so onFinish cannot touch views after finish, then ends the activity with
     * no exit animation.
     */
    public final void closeActivity() {
        CountDownTimer timer = this.countDownTimer;
        if (timer != null) {
            timer.cancel();
        }
        this.countDownTimer = null;
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    @Nullable
    public final Function0<Unit> getOnActivityDestroyed() {
        return this.onActivityDestroyed;
    }

    @Nullable
    public final Function0<Unit> getOnCloseButtonClicked() {
        return this.onCloseButtonClicked;
    }

    /**
     * Left empty so the back key cannot dismiss the underlay.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // A recreated instance, one that has saved state, finishes at once, so only fresh launches
        // from createIntent are shown and bound to a controller.
        if (bundle != null) {
            this.finish();
            return;
        }
        // Reads the same extra name that createIntent writes; the default is 0 when the extra is
        // absent.
        this.timeToSkip = this.getIntent().getIntExtra("extra_time_to_skip", 0);
        this.setupFullscreen();
        View view = this.createContentView(this.timeToSkip);
        this.setContentView(view);
        // Posting delays the controller notification until after onCreate returns and the view is
        // attached, so callbacks are bound only to a laid-out activity.
        view.post(() -> notifyActivityCreated(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled and the close callback dropped before onActivityDestroyed fires,
        // which is how the controller learns to drop its reference.
        CountDownTimer timer = this.countDownTimer;
        if (timer != null) {
            timer.cancel();
        }
        this.countDownTimer = null;
        this.onCloseButtonClicked = null;
        Function0<Unit> destroyedCallback = this.onActivityDestroyed;
        if (destroyedCallback != null) {
            destroyedCallback.invoke();
        }
        this.onActivityDestroyed = null;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    public final void setOnActivityDestroyed(@Nullable Function0<Unit> onActivityDestroyed) {
        this.onActivityDestroyed = onActivityDestroyed;
    }

    public final void setOnCloseButtonClicked(@Nullable Function0<Unit> onCloseButtonClicked) {
        this.onCloseButtonClicked = onCloseButtonClicked;
    }

    /**
     * A skip time of zero or less skips the timer and shows the close button immediately.
     */
    public final void startCountdown() {
        int seconds = this.timeToSkip;
        if (seconds > 0) {
            this.startSkipTimer(seconds);
            return;
        }
        this.showCloseButton();
    }

    public static final class Companion {

        @NotNull
        public final Intent createIntent(@NotNull Context context, int timeToSkip) {
            Intent intent = new Intent(context, AdUnderlayActivity.class);
            // 268500992 is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_NO_ANIMATION, so the activity
            // can be started from a non-activity Context with no enter animation.
            intent.setFlags(268500992);
            intent.putExtra("extra_time_to_skip", timeToSkip);
            return intent;
        }

        private Companion() {
        }
    }
}
