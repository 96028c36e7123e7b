/*
 * Wraps each attached window's callback in an InputReportingCallback that reports any input to
 * onInput, and finger down or last finger up back to this hook. touchingWindows tracks which
 * wrappers have a finger down, so onTouchingChanged gets false only when none remain; detachAll
 * restores the original callbacks and clears that state.
 */
package adsmanager.core.internal;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Watches user input to hand the idle auto-show its idle/touching signals: a wrapping
 * [android.view.Window.Callback] on every attached activity's window reports input and
 * finger down / last finger up, and the touching state is the union over all windows.
 */
public final class IdleInputHook {

    @NotNull
    private final Function0 onInput;

    @NotNull
    private final Function1 onTouchingChanged;

    /**
     * Weak keys let windows drop out once unreachable; the wrapper is held weakly too, so the
     * map's value cannot keep its own key reachable.
     */
    @NotNull
    private final java.util.WeakHashMap<android.view.Window, java.lang.ref.WeakReference<InputReportingCallback>> attachedWindows;
    /**
     * Weak-keyed set of wrappers with a finger down; its emptiness is the touching state across
     * all windows.
     */
    private final Set<InputReportingCallback> touchingWindows;
    public IdleInputHook(@NotNull Function0<Unit> onInput, @NotNull Function1<? super Boolean, Unit> onTouchingChanged) {
        this.onInput = onInput;
        this.onTouchingChanged = onTouchingChanged;
        attachedWindows = new java.util.WeakHashMap<>();
        touchingWindows = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    }
    public IdleInputHook(Function0 onInput, Function1 onTouchingChanged, int mask, DefaultConstructorMarker marker) {
        // Mask bit 2 replaces the touching listener with a no-op, so callers may pass only
        // onInput.
        this(onInput, (mask & 2) != 0 ? (Function1<Boolean, Unit>) IdleInputHook::unitFromBoolean : onTouchingChanged);
    }
    public final void attach(@NotNull android.app.Activity activity) {
        android.view.Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        android.view.Window.Callback existingCallback = window.getCallback();
        if (existingCallback == null) {
            return;
        }
        java.lang.ref.WeakReference<InputReportingCallback> existingRef = attachedWindows.get(window);
        InputReportingCallback attachedRef = existingRef == null ? null : existingRef.get();
        // Another callback was installed over ours since the last attach: leave it alone.
        if (attachedRef != null && existingCallback != attachedRef.delegate) {
            return;
        }
        // If the window's current callback is already an InputReportingCallback, it is reused
        // rather than nested; only the map entry is refreshed.
        InputReportingCallback wrapper = (existingCallback instanceof InputReportingCallback) ? (InputReportingCallback) existingCallback : null;
        if (wrapper == null) {
            wrapper = new InputReportingCallback(existingCallback, onInput, won -> {
                fingerDown(won);
                return Unit.INSTANCE;
            }, won -> {
                lastFingerUp(won);
                return Unit.INSTANCE;
            });
            window.setCallback(wrapper);
        }
        java.lang.ref.WeakReference<InputReportingCallback> newRef = new java.lang.ref.WeakReference<>(wrapper);
        attachedWindows.put(window, newRef);
    }
    public final void detachAll() {
        // Reports false once before unhooking, so the listener is not left touching because of
        // fingers that will never report up.
        if (!touchingWindows.isEmpty()) {
            Set touching = touchingWindows;
            touching.clear();
            onTouchingChanged.invoke(java.lang.Boolean.FALSE);
        }
        java.util.Set<android.view.Window> allWindows = attachedWindows.keySet();
        java.lang.Iterable windows = allWindows;
        java.util.Collection detached = new java.util.ArrayList();
        for (java.lang.Object element : windows) {
            android.view.Window it = (android.view.Window) element;
            // Only windows whose current callback is an InputReportingCallback get their delegate
            // restored; the others stay in the map.
            InputReportingCallback wrapper = (it.getCallback() instanceof InputReportingCallback) ? (InputReportingCallback) it.getCallback() : null;
            if (wrapper == null) continue;
            it.setCallback(wrapper.delegate);
            detached.add(element);
        }
        // Removals happen in a second pass because removing from attachedWindows while iterating
        // its key set would break the iteration.
        java.lang.Iterable detachedWindows = (java.util.List) detached;
        for (java.lang.Object element : detachedWindows) {
            android.view.Window it = (android.view.Window) element;
            attachedWindows.remove(it);
        }
    }
    public final void fingerDown(InputReportingCallback won) {
        touchingWindows.add(won);
        // Fires true on every finger down, even if another window is already touching.
        onTouchingChanged.invoke(java.lang.Boolean.TRUE);
    }
    public final void lastFingerUp(InputReportingCallback won) {
        // Example: windows A and B touching; A up leaves B, so no call; B up empties the set and
        // reports false. An unknown wrapper is ignored.
        if (touchingWindows.remove(won) && touchingWindows.isEmpty()) {
            onTouchingChanged.invoke(java.lang.Boolean.FALSE);
        }
    }
    private static final Unit touchingChangedNoOp(boolean it) {
        return Unit.INSTANCE;
    }
    public static Unit unitFromBoolean(boolean touching) {
        return touchingChangedNoOp(touching);
    }

    /**
     * The window callback that the hook installs: it hands every call on to [delegate], and first
     * reports any touch, key, trackball or generic motion input, and a finger down or the last
     * finger up of a touch.
     */
    public static final class InputReportingCallback implements android.view.Window.Callback {
        @NotNull
        public final android.view.Window.Callback delegate;
        private final Function0 onInput;
        private final Function1<InputReportingCallback, Unit> onFingerDown;
        private final Function1<InputReportingCallback, Unit> onLastFingerUp;

        public InputReportingCallback(@NotNull android.view.Window.Callback delegate, @NotNull Function0 onInput,
                @NotNull Function1<InputReportingCallback, Unit> onFingerDown, @NotNull Function1<InputReportingCallback, Unit> onLastFingerUp) {
            this.delegate = delegate;
            this.onInput = onInput;
            this.onFingerDown = onFingerDown;
            this.onLastFingerUp = onLastFingerUp;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            onInput.invoke();
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                onFingerDown.invoke(this);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                onLastFingerUp.invoke(this);
            }
            return delegate.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            onInput.invoke();
            return delegate.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            onInput.invoke();
            return delegate.dispatchTrackballEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            onInput.invoke();
            return delegate.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return delegate.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return delegate.dispatchPopulateAccessibilityEvent(event);
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return delegate.onCreatePanelView(featureId);
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, @NotNull Menu menu) {
            return delegate.onCreatePanelMenu(featureId, menu);
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, @NotNull Menu menu) {
            return delegate.onPreparePanel(featureId, view, menu);
        }

        @Override
        public boolean onMenuOpened(int featureId, @NotNull Menu menu) {
            return delegate.onMenuOpened(featureId, menu);
        }

        @Override
        public boolean onMenuItemSelected(int featureId, @NotNull MenuItem item) {
            return delegate.onMenuItemSelected(featureId, item);
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            delegate.onWindowAttributesChanged(attrs);
        }

        @Override
        public void onContentChanged() {
            delegate.onContentChanged();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            delegate.onWindowFocusChanged(hasFocus);
        }

        @Override
        public void onAttachedToWindow() {
            delegate.onAttachedToWindow();
        }

        @Override
        public void onDetachedFromWindow() {
            delegate.onDetachedFromWindow();
        }

        @Override
        public void onPanelClosed(int featureId, @NotNull Menu menu) {
            delegate.onPanelClosed(featureId, menu);
        }

        @Override
        public boolean onSearchRequested() {
            return delegate.onSearchRequested();
        }

        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) {
            return delegate.onSearchRequested(searchEvent);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return delegate.onWindowStartingActionMode(callback);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return delegate.onWindowStartingActionMode(callback, type);
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
            delegate.onActionModeStarted(mode);
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {
            delegate.onActionModeFinished(mode);
        }
    }
}
