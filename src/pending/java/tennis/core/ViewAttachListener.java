/*
 * Handles a view's attach and detach events through one registration. Attaching marks the view
 * attached and posts the registration's payload. Detaching clears the sink and removes the
 * listener and the registration from their scope.
 */
package tennis.core;

import android.os.Looper;
import android.view.View;

public final class ViewAttachListener implements View.OnAttachStateChangeListener {

    public Dispatcher dispatcher;

    public PendingJob pendingTask;

    public AttachRegistration attachCallback;

    public boolean attached;

    public final synchronized Dispatcher takeDispatcher() {
        Dispatcher dispatcher = this.dispatcher;
        // The current dispatcher is reused only when the call is on the main thread after an
        // attach. Clearing attached makes the next call build a fresh dispatcher unless another
        // attach happens first.
        if (dispatcher != null && Helpers.equal(Looper.myLooper(), Looper.getMainLooper()) && attached) {
            attached = false;
            return dispatcher;
        }
        Cancellable pendingTask = this.pendingTask;
        if (pendingTask != null) {
            // Any pending job is cancelled and dropped whenever a new dispatcher replaces the old
            // one.
            pendingTask.cancel(null);
        }
        this.pendingTask = null;
        Dispatcher newDispatcher = new Dispatcher(19);
        this.dispatcher = newDispatcher;
        return newDispatcher;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        AttachRegistration callback = this.attachCallback;
        // With no registration, an attach is not recorded, so takeDispatcher keeps building new
        // dispatchers.
        if (callback == null) {
            return;
        }
        attached = true;
        callback.dispatcher.post(callback.payload);
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        AttachRegistration callback = this.attachCallback;
        if (callback != null) {
            DisposableSet scope = callback.scope;
            callback.sink.clear(null);
            Disposable disposable = callback.listener;
            // The listener is removed from the scope only if it is Removable; the registration
            // itself is always removed.
            if (disposable instanceof Removable) {
                scope.remove((Removable) disposable);
            }
            scope.remove(callback);
        }
    }
}
