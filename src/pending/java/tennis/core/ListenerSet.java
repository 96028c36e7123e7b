/*
 * Turns each callback into a call to notifyListeners with a matching event. Clicks, impressions,
 * shown, started and hidden notify without a lock. Loaded, paused, resumed, stopped, failed and
 * completed hold this object's monitor while they notify, so these six never overlap one another.
 * Failure is the only callback that builds a new event per call, because the event carries the
 * failure code.
 */
package tennis.core;

import java.util.Set;

public final class ListenerSet extends BaseComponent implements ListenerCallbacks {

    public ListenerSet(Set set) {
        super(set);
    }

    @Override
    public final void onClicked() {
        notifyListeners(ClickEvents.CLICKED);
    }

    @Override
    public final void onImpression() {
        notifyListeners(ImpressionEvents.IMPRESSION);
    }

    @Override
    public final void onShown() {
        notifyListeners(DisplayEvents.SHOWN);
    }

    @Override
    public final void onStarted() {
        notifyListeners(StartEvents.STARTED);
    }

    @Override
    public final void onHidden() {
        notifyListeners(VisibilityEvents.HIDDEN);
    }

    @Override
    public final synchronized void onLoaded() {
        notifyListeners(LoadEvents.LOADED);
    }

    @Override
    public final synchronized void onPaused() {
        notifyListeners(PauseEvents.PAUSED);
    }

    @Override
    public final synchronized void onResumed() {
        notifyListeners(Dispatcher.RESUMED);
    }

    @Override
    public final synchronized void onStopped() {
        notifyListeners(StopEvents.STOPPED);
    }

    @Override
    public final synchronized void onFailed(int code) {
        notifyListeners(new CodedEvent(code, 4));
    }

    @Override
    public final synchronized void onCompleted() {
        notifyListeners(CompletionEvents.COMPLETED);
    }
}
