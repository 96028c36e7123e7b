/*
 * Keeps one banner container per placement id inside the activity's content view. place creates a
 * slot with the injected factory when none exists or the stored one belongs to another activity,
 * attaches it under the current content view, then applies the frame as size and left/top margins;
 * remove detaches the slot and forgets it.
 */
package adsmanager.core.internal;

import adsmanager.core.api.HostedBannerFrame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Hosts each placement's banner in a plain [FrameLayout] appended to the activity's
 * content view and absolutely positioned from the frame's (x, y, width, height).
 * A slot created for another activity is replaced by a new one.
 */
public final class HostedBannerSlots {

    @NotNull
    private final Function1 newSlot;

    /**
     * Insertion-ordered map of placement id to its current slot; it holds strong view references
     * until remove or replacement.
     */
    @NotNull
    private final Map<String, FrameLayout> slots;

    public HostedBannerSlots(@NotNull Function1 newSlot) {
        this.newSlot = newSlot;
        slots = new LinkedHashMap<>();
    }

    public HostedBannerSlots() {
        this(null, 1, null);
    }

    public HostedBannerSlots(Function1 newSlot, int mask, DefaultConstructorMarker marker) {
        // Mask bit 1 substitutes a plain FrameLayout factory for the passed factory; the
        // no-argument constructor sets that bit.
        this((mask & 1) != 0 ? (Function1) activity -> new FrameLayout((Context) activity) : newSlot);
    }

    /** Creates the banner's slot on first call, re-sizes/re-positions it ever after. */
    @Nullable
    public final ViewGroup place(@NotNull Activity activity, @NotNull String placementId, @NotNull HostedBannerFrame frame) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Returns null without creating anything when the activity has no content view yet.
        if (content == null) return null;
        FrameLayout existing = slots.get(placementId);
        FrameLayout slot;
        // Matching by context keeps a slot from being reused across activities; a replaced slot is
        // detached from its old parent so it is not left on screen.
        if (existing != null && existing.getContext() == activity) {
            slot = existing;
        } else {
            slot = (FrameLayout) newSlot.invoke(activity);
            View previous = slots.put(placementId, slot);
            if (previous != null) {
                ViewParent parent = previous.getParent();
                ViewGroup previousParent = parent instanceof ViewGroup ? (ViewGroup) parent : null;
                if (previousParent != null) {
                    previousParent.removeView(previous);
                }
            }
        }

        // Runs only when the slot is not already under this content view, so repeated place calls
        // just relayout.
        if (slot.getParent() != content) {
            ViewParent parent = slot.getParent();
            ViewGroup currentParent = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (currentParent != null) {
                currentParent.removeView(slot);
            }

            content.addView(slot);
        }

        android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(frame.getWidth(), frame.getHeight());
        layoutParams.width = frame.getWidth();
        layoutParams.height = frame.getHeight();
        // The margins act as the absolute position: a frame at (16, 40) sized 320×50 sits 16 from
        // the left and 40 from the top.
        layoutParams.leftMargin = frame.getX();
        layoutParams.topMargin = frame.getY();
        slot.setLayoutParams(layoutParams);
        return slot;
    }

    public final void remove(@NotNull String placementId) {
        View it = slots.remove(placementId);
        if (it == null) return;
        ViewParent parent = it.getParent();
        ViewGroup parentGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;

        if (parentGroup != null) {
            parentGroup.removeView(it);
        }
    }
}
