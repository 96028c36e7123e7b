package adsmanager.core.internal

/** Keeps the last [capacity] load events, stamped with [clock], for the debug timeline. */
class LoadTimelineRecorder(
    private val capacity: Int = 500,
    private val clock: Clock = SystemClock,
) : LoadEventListener {
    data class Entry(val atMs: Long, val event: LoadEvent)

    private val entries = ArrayDeque<Entry>()

    override fun onLoadEvent(event: LoadEvent) {
        synchronized(entries) {
            if (entries.size == capacity) entries.removeFirst()
            entries.addLast(Entry(clock.nowMs(), event))
        }
    }

    /** Oldest first. */
    fun snapshot(): List<Entry> = synchronized(entries) { entries.toList() }
}
