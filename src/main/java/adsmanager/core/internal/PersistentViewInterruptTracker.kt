package adsmanager.core.internal

/**
 * Keeps the open ad view in [store] from its start to its end, with the last lifecycle edge, so
 * that a view cut short by a process death is found (and drained) on the next run.
 */
class PersistentViewInterruptTracker(
    private val store: InterruptedViewStore,
    private val clock: Clock = SystemClock,
) : ViewInterruptTracker {

    /** True when a view was still open: its close never arrived. The new view replaces it. */
    override fun onViewStart(viewArgs: Map<String, String>, position: String): Boolean {
        val stale = store.load() != null
        store.save(InterruptedView(viewArgs, position, ViewLifecycleSignal.FOREGROUND.name, clock.nowMs()))
        return stale
    }

    override fun onViewEnded() = store.clear()

    override fun drainPending(): InterruptedView? = store.load()?.also { store.clear() }

    /** True when a view is still open though no ad shows ([adShowing] false); it is then dropped. */
    override fun onForeground(adShowing: Boolean): Boolean {
        val open = store.load() ?: return false
        if (!adShowing) {
            store.clear()
            return true
        }
        store.save(open.copy(signal = ViewLifecycleSignal.FOREGROUND.name, leftForegroundMs = null))
        return false
    }

    override fun onBackground() {
        val open = store.load() ?: return
        store.save(open.copy(signal = ViewLifecycleSignal.BACKGROUNDED.name, leftForegroundMs = clock.nowMs()))
    }
}
