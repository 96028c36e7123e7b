package adsmanager.core.internal

/** Runs a block after a delay; the handle cancels it. */
fun interface DelayedRunner {
    fun schedule(delayMs: Long, block: () -> Unit): DelayedHandle

    /** Runs [block] as soon as the runner can. */
    fun post(block: () -> Unit): DelayedHandle = schedule(0L, block)
}

/** Cancels a scheduled block; cancelling after it ran does nothing. */
fun interface DelayedHandle {
    fun cancel()
}
