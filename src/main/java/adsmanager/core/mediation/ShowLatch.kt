package adsmanager.core.mediation

/**
 * One show latch value: IDLE, or showing [adUnitId] since [sinceMs]. Immutable, so
 * [ShowLatchHolder] swaps whole values atomically.
 */
data class ShowLatch(val adUnitId: String?, val sinceMs: Long) {
    val isShowing: Boolean get() = adUnitId != null

    /** True when showing for longer than [timeoutMs] at [nowMs]. */
    fun hasExpired(nowMs: Long, timeoutMs: Long): Boolean = isShowing && elapsedMs(nowMs) > timeoutMs

    fun elapsedMs(nowMs: Long): Long = nowMs - sinceMs

    /** IDLE when [adUnitId] holds this latch; otherwise this latch unchanged. No side effects. */
    fun releasedBy(adUnitId: String): ShowLatch = if (this.adUnitId == adUnitId) IDLE else this

    companion object {
        val IDLE = ShowLatch(null, 0L)

        fun showing(adUnitId: String, nowMs: Long) = ShowLatch(adUnitId, nowMs)
    }
}
