package adsmanager.core.internal

/** A time source in milliseconds; tests give their own. */
fun interface Clock {
    fun nowMs(): Long
}

/** Wall-clock time (System.currentTimeMillis). */
object SystemClock : Clock {
    override fun nowMs(): Long = System.currentTimeMillis()
}

/** Monotonic time since boot, sleep included (android.os.SystemClock.elapsedRealtime). */
object ElapsedRealtimeClock : Clock {
    override fun nowMs(): Long = android.os.SystemClock.elapsedRealtime()
}
