/*
 * The local store only grows when accumulate runs, and every read path calls it first.
 */
package tennis.ads

/**
 * Wraps an upstream byte input: bytes buffered by the upstream are moved into a local buffer,
 * and the number of bytes taken from the upstream is counted.
 */
class ThrottledSource(
    val upstream: ByteInput,
) : ByteInput {
    val counter: ByteStore = ByteStore()
    /**
     * After accumulate, totalBytes equals the local store's size, while carry sums all bytes
     * readers have taken out.
     */
    var totalBytes: Long = 0
    var carry: Long = 0

    override suspend fun awaitContent(minBytes: Int): Boolean {
        accumulate()
        // The upstream is only awaited when the local store cannot already satisfy minBytes.
        if (counter.size >= minBytes) return true
        val ok = upstream.awaitContent(minBytes)
        if (ok) {
            accumulate()
            return true
        }
        return false
    }

    override fun readBuffer(): ByteStore {
        accumulate()
        return counter
    }

    fun accumulate() {
        rebaseCounter()
        val consumed = counter.transferFrom(upstream.readBuffer())
        totalBytes += consumed
    }

    /**
     * For example, after accumulating 100 bytes, readers take 60. This step adds 60 to carry and
     * sets totalBytes to 40, and a transfer of 25 then brings it to 65.
     */
    fun rebaseCounter() {
        val cached = counter.size
        carry += totalBytes - cached
        totalBytes = cached
    }

    /**
     * Reading is over only once the local store is drained as well as the upstream closed.
     */
    override fun isClosedForRead(): Boolean =
        counter.exhausted() && upstream.isClosedForRead()

    override fun cancel(e: Throwable?) {
        upstream.cancel(e)
    }

    override fun closedCause(): Throwable? = upstream.closedCause()
}
