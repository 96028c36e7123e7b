/*
 * Tracks one ad-quality session at a time in an in-memory builder and saves snapshots of it into a
 * DataStore map keyed by session id. startSession creates the builder. markSessionStart and
 * tickAndTrim record pause and resume points, and recordClick adds click times. finishSession and
 * endSessionAndReset compute the active duration, save the session, hand it to the reporter, and
 * drop the stored copy once the reporter returns true. flushPending reports whatever stored
 * sessions remain, then clears the store. lock guards started and the builder, toggleLock guards
 * paused, and uploadLock serializes DataStore reads and writes.
 */
package tennis.core

import androidx.datastore.core.DataStore
import java.util.Collections
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.sync.Mutex

class AdQualityTracker(
    private val context: DataStore<AdQualitySessions>,
    r: BackgroundExecutor,
    private val reporter: AdQualityReporter,
    p: AdQualitySettings,
) {
    private val scope = CoroutineScope((r.executor as ExecutorService).asCoroutineDispatcher())
    private val mutex = SimpleMutex()
    /**
     * Lateinit and assigned only in startSession, so any method that reads it before the first
     * startSession throws UninitializedPropertyAccessException.
     */
    private lateinit var adQualityDataBuilder: AdQualitySessionBuilder
    /**
     * Read and written only while holding lock.
     */
    private var started = false
    /**
     * Read and written only while holding toggleLock.
     */
    private var paused = false
    private val lock = Mutex()
    private val toggleLock = Mutex()
    private val uploadLock = Mutex()

    /**
     * started is cleared in its own locked step, so a concurrent finish or end sees false and
     * returns early, and only one of them builds and reports the session.
     */
    suspend fun finishSession() {
        lock.lock()
        try {
            if (!started) return
            started = false
        } finally {
            lock.unlock()
        }
        val now = System.currentTimeMillis()
        val sent = lock.lock().let {
            try {
                // Active time is the session length minus the time spent paused
                val active = now - adQualityDataBuilder.instance.getStartTime() - adQualityDataBuilder.instance.getPausedDuration()
                adQualityDataBuilder.copyOnWrite()
                adQualityDataBuilder.instance.setActiveDuration(active)
                adQualityDataBuilder.copyOnWrite()
                adQualityDataBuilder.instance.setFinishTime(now)
                adQualityDataBuilder.build()
            } finally {
                lock.unlock()
            }
        }
        // The snapshot is saved before reporting, so if report returns false the session stays
        // stored for flushPending to pick up later.
        upload()
        if (reporter.report(sent)) sendSession(sent.getSessionId())
    }

    /**
     * The timestamp is taken before the lock, and a second call while started keeps the existing
     * session untouched.
     */
    suspend fun startSession(t: String) {
        val sent = System.currentTimeMillis()
        lock.lock()
        try {
            if (started) return
            started = true
            // A fresh builder replaces the previous one, so no fields carry over from an earlier
            // session.
            val builder = AdQualitySession.getDefaultInstance().toBuilder() as AdQualitySessionBuilder
            adQualityDataBuilder = builder
            builder.copyOnWrite()
            builder.instance.setSessionId(t)
            builder.copyOnWrite()
            builder.instance.setStartTime(sent)
        } finally {
            lock.unlock()
        }
    }

    /**
     * The paused flag makes repeated calls no-ops until tickAndTrim clears it. The same timestamp
     * is stored as the pause point and passed to updateDuration, and paused time has not yet grown
     * for this pause.
     */
    suspend fun markSessionStart() {
        lock.lock()
        try {
            if (!started) return
        } finally {
            lock.unlock()
        }
        toggleLock.lock()
        try {
            if (paused) return
            paused = true
        } finally {
            toggleLock.unlock()
        }
        val delta = System.currentTimeMillis()
        lock.lock()
        try {
            adQualityDataBuilder.copyOnWrite()
            adQualityDataBuilder.instance.addPauseTime(delta)
        } finally {
            lock.unlock()
        }
        updateDuration(delta)
        upload()
    }

    /**
     * Does not check started; it relies on paused, which markSessionStart sets only for a started
     * session.
     */
    suspend fun tickAndTrim() {
        toggleLock.lock()
        try {
            if (!paused) return
            paused = false
        } finally {
            toggleLock.unlock()
        }
        val current = System.currentTimeMillis()
        lock.lock()
        try {
            // Clicks are cleared on every resume. If the last click came under 5000 ms before the
            // resume, for example a click at 10000 and a resume at 13000, quickReturnCount goes up
            // by one.
            if (adQualityDataBuilder.instance.getClickTimeCount() > 0) {
                val gapList = Collections.unmodifiableList(adQualityDataBuilder.instance.getClickTimeList())
                val lastDelta = current - gapList.last()
                adQualityDataBuilder.copyOnWrite()
                adQualityDataBuilder.instance.clearClickTime()
                if (lastDelta < 5000L) {
                    val visibilityCount = adQualityDataBuilder.instance.getQuickReturnCount() + 1
                    adQualityDataBuilder.copyOnWrite()
                    adQualityDataBuilder.instance.setQuickReturnCount(visibilityCount)
                }
            }
            // Adds the time since the last pause point: paused 200, last pause 8000 and now 9500
            // give 1700.
            if (adQualityDataBuilder.instance.getPauseTimeCount() > 0) {
                val elapsedList = Collections.unmodifiableList(adQualityDataBuilder.instance.getPauseTimeList())
                val elapsedDelta = current - elapsedList.last()
                val elapsed = adQualityDataBuilder.instance.getPausedDuration() + elapsedDelta
                adQualityDataBuilder.copyOnWrite()
                adQualityDataBuilder.instance.setPausedDuration(elapsed)
            }
            adQualityDataBuilder.copyOnWrite()
            adQualityDataBuilder.instance.addResumeTime(current)
        } finally {
            lock.unlock()
        }
    }

    suspend fun recordClick() {
        val point = System.currentTimeMillis()
        lock.lock()
        try {
            adQualityDataBuilder.copyOnWrite()
            adQualityDataBuilder.instance.addClickTime(point)
        } finally {
            lock.unlock()
        }
    }

    /**
     * Same flow as finishSession, but it sets the end time and calls markEnded instead of setting
     * the finish time.
     */
    suspend fun endSessionAndReset() {
        lock.lock()
        try {
            if (!started) return
            started = false
        } finally {
            lock.unlock()
        }
        val now = System.currentTimeMillis()
        val sent = lock.lock().let {
            try {
                val active = now - adQualityDataBuilder.instance.getStartTime() - adQualityDataBuilder.instance.getPausedDuration()
                adQualityDataBuilder.copyOnWrite()
                adQualityDataBuilder.instance.setActiveDuration(active)
                adQualityDataBuilder.copyOnWrite()
                adQualityDataBuilder.instance.setEndTime(now)
                adQualityDataBuilder.copyOnWrite()
                adQualityDataBuilder.instance.markEnded()
                adQualityDataBuilder.build()
            } finally {
                lock.unlock()
            }
        }
        upload()
        if (reporter.report(sent)) sendSession(sent.getSessionId())
    }

    /**
     * Removes every stored session under uploadLock.
     */
    suspend fun initialize() {
        uploadLock.lock()
        try {
            context.updateData { it.toBuilder().clearSessions().build() }
        } finally {
            uploadLock.unlock()
        }
    }

    /**
     * The builder is snapshotted under lock and written under uploadLock, so the DataStore write
     * never holds the builder lock. putSessions overwrites any entry with the same id.
     */
    suspend fun upload() {
        val sent = lock.lock().let {
            try {
                adQualityDataBuilder.build()
            } finally {
                lock.unlock()
            }
        }
        uploadLock.lock()
        try {
            context.updateData { it.toBuilder().putSessions(sent.getSessionId(), sent).build() }
        } finally {
            uploadLock.unlock()
        }
    }

    suspend fun flushPending() {
        uploadLock.lock()
        val raw = try {
            context.data.firstOrNull()
        } finally {
            uploadLock.unlock()
        }
        // Returns when the store has not emitted or holds no sessions.
        if (raw == null || raw.getSessionsCount() == 0) return
        val sessions = raw.getSessionsMap()
        val iter = sessions.entries.iterator()
        while (iter.hasNext()) {
            val cur = iter.next()
            val built = (cur.value as AdQualitySession).toBuilder() as AdQualitySessionBuilder
            val adInfo = cur.value as AdQualitySession
            // An empty pause list yields null here, which makes timeShort false.
            val visibilityGap = adInfo.getPauseTimeList()?.lastOrNull()
            val visibleCount = adInfo.getPauseTimeCount()
            val hiddenCount = adInfo.getResumeTimeCount()
            // Stored sessions are flagged when they look abandoned or stale
            val counterSuspicious = visibleCount > hiddenCount && !adInfo.getCompleted()
            // Example: last update 20000 and last pause 14000 differ by 6000, more than 5000, so
            // the session is flagged.
            val timeShort = visibilityGap?.let { adInfo.getLastUpdateTime() - it > 5000L } ?: false
            if (counterSuspicious || timeShort) {
                built.copyOnWrite()
                (built.instance as AdQualitySession).setSuspicious(true)
            }
            // Each session is reported once whatever report returns, and initialize then clears
            // the whole store.
            reporter.report(built.build() as AdQualitySession)
        }
        initialize()
    }

    /**
     * Example: start 1000, now 6000 and paused 500 give an active duration of 4500.
     */
    suspend fun updateDuration(now: Long) {
        lock.lock()
        try {
            val active = now - adQualityDataBuilder.instance.getStartTime()
            val adjusted = active - adQualityDataBuilder.instance.getPausedDuration()
            adQualityDataBuilder.copyOnWrite()
            adQualityDataBuilder.instance.setActiveDuration(adjusted)
        } finally {
            lock.unlock()
        }
    }

    /**
     * Called only after the reporter has returned true for this id.
     */
    suspend fun sendSession(sessionId: String) {
        uploadLock.lock()
        try {
            context.updateData { it.toBuilder().removeSessions(sessionId).build() }
        } finally {
            uploadLock.unlock()
        }
    }
}
