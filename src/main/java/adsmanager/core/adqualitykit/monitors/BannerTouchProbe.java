/*
 * Adds an invisible, full-size overlay to a banner container that reports the start of each touch
 * gesture through a task without consuming the touch. Companion.attach adds at most one probe per
 * container as a direct child.
 */
package adsmanager.core.adqualitykit.monitors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

@SuppressLint("ViewConstructor")
public final class BannerTouchProbe extends View {

    @NotNull
    public static final Companion Companion = new Companion();

    @NotNull
    private final Function0<Unit> onTouch;

    public BannerTouchProbe(@NotNull Context context, @NotNull Function0<Unit> onTouch) {
        super(context);
        this.onTouch = onTouch;
        // Hidden from accessibility together with any descendants, and neither clickable nor
        // focusable. The large Z makes it the first sibling offered a touch.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        setClickable(false);
        setFocusable(false);
        setTranslationZ(10000.0F);
    }

    @Override
    public boolean dispatchTouchEvent(@NotNull MotionEvent event) {
        // Returning false for ACTION_DOWN leaves the gesture to the views beneath it. The probe
        // then gets no further events of that gesture, so only the down is reported.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onTouch.invoke();
        }
        return false;
    }

    public static final class Companion {

        private Companion() {}

        public static void attach(@NotNull View view, @NotNull Function0<Unit> onTouch) {
            if (!(view instanceof ViewGroup)) {
                return;
            }
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                // Looks only at direct children. An existing probe makes the call do nothing, even
                // if that probe was built with a different task.
                if (group.getChildAt(i) instanceof BannerTouchProbe) {
                    return;
                }
            }

            group.addView(
                    new BannerTouchProbe(group.getContext(), onTouch),
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
