package adsmanager.core.mediation.strategies

/**
 * A clock that counts seconds only while no pause source is active. Sources are independent: the
 * timeline is paused while any of them is set. Times are raw seconds of one monotonic clock.
 */
class EligibleTimeline {
    private val sources = LinkedHashSet<Any>()
    // Closed paused spans (start, end), oldest first, and the start of the open one.
    private val pausedSpans = ArrayList<Pair<Double, Double>>()
    private var pausedSince: Double? = null

    /** The active pause sources. */
    val pausedBy: Set<Any> get() = sources.toSet()

    fun setPaused(source: Any, paused: Boolean, now: Double) {
        val wasPaused = sources.isNotEmpty()
        if (paused) sources.add(source) else sources.remove(source)
        val since = pausedSince
        if (!wasPaused && sources.isNotEmpty()) {
            pausedSince = now
        } else if (since != null && sources.isEmpty()) {
            pausedSpans.add(since to now)
            pausedSince = null
        }
    }

    /** Unpaused seconds between [from] and [to]; e.g. 0..100 paused 20..50 gives 70. */
    fun eligibleBetween(from: Double, to: Double): Double {
        if (to <= from) return 0.0
        var paused = 0.0
        for ((start, end) in pausedSpans) paused += overlap(from, to, start, end)
        pausedSince?.let { paused += overlap(from, to, it, Double.POSITIVE_INFINITY) }
        return to - from - paused
    }

    /** Forgets paused spans that ended before [time]. */
    fun pruneBefore(time: Double) {
        pausedSpans.removeAll { it.second < time }
    }

    fun reset() {
        sources.clear()
        pausedSpans.clear()
        pausedSince = null
    }

    private fun overlap(from: Double, to: Double, start: Double, end: Double): Double =
        (minOf(to, end) - maxOf(from, start)).coerceAtLeast(0.0)
}
