/*
 * One-argument callback bound to a HostView, whose kind picks its job: posting the view's pending
 * task after a snapshot event, running an action on the view handler's thread, or routing a motion
 * event to touch or generic dispatch.
 */
package tennis.core;

import android.os.Looper;
import android.view.MotionEvent;

public final class ViewCallbackAction extends FunctionObject implements SingleArgFunction {

    public final int kind;

    public final HostView view;

    public ViewCallbackAction(HostView view, int kind) {
        super(1);
        this.kind = kind;
        this.view = view;
    }

    @Override // tennis.core.SingleArgFunction
    public final Object invoke(Object obj) {
        boolean dispatchGenericMotionEvent;
        switch (this.kind) {
            case 0:
                ((SnapshotEvent) obj).getClass();
                // The argument must be a non-null SnapshotEvent but is otherwise unused; the task
                // is always posted and never run inline.
                this.view.getHandler().post(new PostedRunnable(this.view.pendingTask, 1));
                return UnitValue.INSTANCE;
            case 1:
                NoArgFunction action = (NoArgFunction) obj;
                action.getClass();
                // Runs the action inline when already on the handler's looper thread; from any
                // other thread the action is queued to that handler.
                if (this.view.getHandler().getLooper() == Looper.myLooper()) {
                    action.invoke();
                } else {
                    this.view.getHandler().post(new PostedRunnable(action, 2));
                }
                return UnitValue.INSTANCE;
            default:
                MotionEvent motionEvent = (MotionEvent) obj;
                motionEvent.getClass();
                int actionMasked = motionEvent.getActionMasked();
                // These are the MotionEvent touch actions from ACTION_DOWN through
                // ACTION_POINTER_UP; hover, scroll and other codes go to generic dispatch.
                if (actionMasked == 0 || actionMasked == 1 || actionMasked == 2 || actionMasked == 3 || actionMasked == 4 || actionMasked == 5 || actionMasked == 6) {
                    dispatchGenericMotionEvent = this.view.dispatchTouchEvent(motionEvent);
                } else {
                    dispatchGenericMotionEvent = this.view.dispatchGenericMotionEvent(motionEvent);
                }
                return Boolean.valueOf(dispatchGenericMotionEvent);
        }
    }
}
