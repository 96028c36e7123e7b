/*
 * Aggregates ad SDK analytics events and error reports into in-memory counter and
 * duration-histogram series, and exports them as OTLP metrics through a transport. Exports happen
 * on a periodic timer or after a debounce; when the app goes to the background, the series are
 * written to a disk spool instead. Callers update the store in launched coroutines under
 * storeLock, while flush and persist are serialized under flushLock. Each export or persist takes
 * a snapshot that empties the store, merges it with the spooled snapshot, and puts it back if
 * export or writing fails. A spool left by a previous process is adopted once, then either
 * restored or counted as expired. Until start supplies an identity, flush sends nothing and
 * returns false.
 */
package adsmanager.core.telemetry

import adsmanager.core.analytics.CrashReportContext
import adsmanager.core.analytics.FirebaseCrashReportContext
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.analytics.SdkSessionKeys
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.TelemetryConfig
import adsmanager.core.internal.Clock
import adsmanager.core.internal.SystemClock
import adsmanager.core.utils.WildLogger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * OTLP telemetry implementation.
 *
 * Holds the in-memory counter store and a spool-persisted window, and reports
 * each error code at most once per process. Config is hot-swapped via [applyConfig].
 */
internal class OtlpAdsTelemetry(
    private val analytics: IAnalyticsReporter?,
    private val spool: TelemetrySpool?,
    private val crashContext: CrashReportContext = FirebaseCrashReportContext.INSTANCE,
    private val transport: TelemetryTransport = OtlpHttpTransport(),
    private val sampler: TelemetrySampler = TelemetrySampler(),
    private val clock: Clock = SystemClock,
    private val scope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : AdsTelemetryController {

    /**
     * Replaced as a whole by applyConfig; flushLocked copies it into a local so one flush uses a
     * single config throughout.
     */
    @Volatile private var config = TelemetryConfig()
    @Volatile private var identity: TelemetryIdentity? = null
    @Volatile private var sessionKeys: SdkSessionKeys? = null

    private val storeLock = Mutex()
    /**
     * Guarded by storeLock together with histograms and windowStartMs; the two maps' combined size
     * is what maxSeriesPerSession limits.
     */
    private val counts = LinkedHashMap<TelemetrySeriesKey, Long>()
    private val histograms = LinkedHashMap<TelemetrySeriesKey, TelemetryHistogram>()
    /**
     * Zero means no window is open; the first write sets it, and snapshotLocked resets it.
     */
    private var windowStartMs = 0L
    @Volatile private var flushJob: Job? = null
    @Volatile private var pendingDebounce: Job? = null
    /**
     * Plain monitor guarding flushJob and pendingDebounce, because startTimer and cancelTimer are
     * not suspending.
     */
    private val timerLock = Any()
    /**
     * Serializes flush, persist and spool adoption, so the read, merge and clear steps on the
     * spool never interleave.
     */
    private val flushLock = Mutex()
    /**
     * Null until the first sampled event; after that, every event in this instance is either
     * counted or skipped together.
     */
    @Volatile private var eventCohort: Boolean? = null
    /**
     * Holds the names of codes already reported; add returns false for a repeat, which makes
     * reportError a no-op for it.
     */
    private val reportedCodes = ConcurrentHashMap.newKeySet<String>()
    /**
     * Compare-and-set ensures the spool is read at most once, even though adoption is attempted
     * from start, flush and persist.
     */
    private val spoolAdopted = AtomicBoolean(false)

    override fun start(identity: TelemetryIdentity) {
        // Tag rejections are counted on the raw identity, while only the sanitized copy is stored.
        this.identity = identity.sanitized()
        val unknownCoreTags = identity.rejectedTagCount()
        scope.launch {
            // Adoption runs before the SCHEMA_MISMATCH counters are added, so the restored series
            // are present first.
            adoptSpooledCounts()
            repeat(unknownCoreTags) {
                increment("wildlife.ads.sdk.error.dropped", "reason", "SCHEMA_MISMATCH")
            }
        }
    }

    override fun setSessionKeys(sessionKeys: SdkSessionKeys) {
        this.sessionKeys = sessionKeys
    }

    override fun applyConfig(config: TelemetryConfig) {
        val resolved = TelemetryConfigValidator.resolve(config, analytics)
        // Compared against the previous config before it is overwritten.
        val intervalChanged = resolved.flushIntervalMs != this.config.flushIntervalMs
        this.config = resolved

        if (!resolved.enabled) {
            cancelTimer()
            return
        }

        // Turning init events off also removes init series that were already collected.
        if (!resolved.initEventsEnabled) scope.launch { discardInitSeries() }
        // startTimer leaves a running job in place; its loop reads config.flushIntervalMs on every
        // pass, so a new interval applies after the current delay ends.
        if (intervalChanged || flushJob == null) startTimer()
    }

    override fun onForeground() {
        if (config.enabled) startTimer()
    }

    override fun onBackground() {
        cancelTimer()
        // The timer stops first, so no periodic flush competes with the persist; both still take
        // flushLock.
        scope.launch { persist() }
    }

    override fun countEvent(eventName: String, parameters: Map<String, String>) {
        try {
            if (!config.enabled) return
            // Event names without a telemetry definition are ignored.
            val definition = TelemetryEvent.forAnalyticsEvent(eventName) ?: return
            val isInitEvent = definition.isInitEvent()
            // Init events depend only on initEventsEnabled; all other events need eventsEnabled
            // and the process cohort being sampled in.
            if (if (isInitEvent) !config.initEventsEnabled else !(config.eventsEnabled && isSampledInForEvents())) return
            // Each tag parameter becomes a tag; a missing parameter is passed to tagFor as an
            // empty string.
            val tags = definition.fixedTags + definition.tagParams.map { param ->
                definition.tagFor(param, parameters[param].orEmpty())
            }
            // A parseable duration records a histogram sample on durationMetric; a missing or
            // non-numeric value such as "abc" counts the event on metric instead.
            val duration = definition.durationParam?.let { parameters[it]?.toLongOrNull() }
            scope.launch {
                if (duration == null) increment(TelemetrySeriesKey(definition.metric, tags))
                else record(TelemetrySeriesKey(definition.durationMetric!!, tags), duration)
                scheduleDebouncedFlush()
            }
        } catch (t: Throwable) {
            // Any failure is logged at DEBUG and swallowed, so the caller's event path never
            // throws.
            WildLogger.log("[Analytics] telemetry event failed reason=" + t.javaClass.simpleName, LogLevel.DEBUG)
        }
    }

    /**
     * Samples on the first call and then returns the cached decision.
     */
    private fun isSampledInForEvents(): Boolean {
        eventCohort?.let { return it }
        val sampled = sampler.isSampledIn(config.eventSamplingRate)
        eventCohort = sampled
        return sampled
    }

    private suspend fun increment(key: TelemetrySeriesKey) {
        storeLock.withLock {
            // The first write into an empty store opens the window.
            if (windowStartMs == 0L) windowStartMs = clock.nowMs()
            val current = counts[key]
            // Only new series are capped. Example: with a cap of 3 and three series stored, a
            // fourth key bumps the SERIES_CAP counter while existing keys keep counting.
            if (current == null && seriesCountLocked() >= config.maxSeriesPerSession) {
                bumpSeriesCapLocked()
            } else {
                counts[key] = (current ?: 0L) + 1L
            }
        }
    }

    private suspend fun increment(metric: String, tagKey: String, tagValue: String) {
        increment(TelemetrySeriesKey.of(metric, tagKey, TelemetryTags.value(tagValue)))
    }

    private suspend fun record(key: TelemetrySeriesKey, valueMs: Long) {
        storeLock.withLock {
            if (windowStartMs == 0L) windowStartMs = clock.nowMs()
            val current = histograms[key]
            if (current == null && seriesCountLocked() >= config.maxSeriesPerSession) {
                bumpSeriesCapLocked()
            } else {
                histograms[key] = (current ?: TelemetryHistogram.EMPTY).record(valueMs)
            }
        }
    }

    private fun seriesCountLocked(): Int = counts.size + histograms.size

    /**
     * Writes without checking the cap, so the SERIES_CAP series itself can push the store one
     * above maxSeriesPerSession.
     */
    private fun bumpSeriesCapLocked() {
        val key = TelemetrySeriesKey.of("wildlife.ads.sdk.error.dropped", "reason", TelemetryTags.value("SERIES_CAP"))
        counts[key] = (counts[key] ?: 0L) + 1L
    }

    /** Drops the init series from the in-memory store when init events are disabled. */
    suspend fun discardInitSeries() {
        storeLock.withLock {
            // Matches exact metric names; tags are ignored.
            counts.keys.removeAll { it.metric == "wildlife.ads.sdk.init" }
            histograms.keys.removeAll { it.metric == "wildlife.ads.sdk.init.duration_ms" }
        }
    }

    /** Flush persisted + in-memory telemetry. Safe to call when opt-in is off. */
    internal suspend fun flush(): Boolean = flushLock.withLock { flushLocked() }

    /** Persist in-memory counters to the disk spool (on background). */
    internal suspend fun persist() = flushLock.withLock { persistLocked() }

    internal suspend fun storeSizeForTest(): Int = storeLock.withLock { seriesCountLocked() }

    private suspend fun adoptSpooledCounts() {
        flushLock.withLock { adoptSpooledCountsLocked() }
    }

    /** Merges the spool left by a previous process once; windows that are too old are counted as dropped. */
    private suspend fun adoptSpooledCountsLocked() {
        // A disabled spool returns before the flag is set, so adoption can still happen later once
        // the spool is enabled.
        val store = spoolIfEnabled(config) ?: return
        if (!spoolAdopted.compareAndSet(false, true)) return
        // The spool is cleared right after reading, so its data now lives only in memory or in the
        // expired counter.
        val adopted = withContext(ioDispatcher) { store.read() } ?: return
        withContext(ioDispatcher) { store.clear() }
        // Window age in hours.
        if ((clock.nowMs() - adopted.windowEndMs) / 3_600_000.0 <= config.spoolMaxAgeHours) {
            storeLock.withLock { restoreLocked(adopted) }
            return
        }
        // Only counter values are summed into SPOOL_EXPIRED; the histograms of an expired window
        // are dropped without being counted.
        val count = adopted.counts.values.sum()
        storeLock.withLock {
            if (windowStartMs == 0L) windowStartMs = clock.nowMs()
            val key = TelemetrySeriesKey.of(
                "wildlife.ads.sdk.error.dropped",
                "reason",
                TelemetryTags.value("SPOOL_EXPIRED"),
            )
            counts[key] = (counts[key] ?: 0L) + count
        }
    }

    /**
     * Returns true when the snapshot was delivered or there was nothing to send; returns false
     * otherwise.
     */
    private suspend fun flushLocked(): Boolean {
        val id = identity ?: return false
        if (!config.enabled) return false
        val currentConfig = config
        val disk = spoolIfEnabled(currentConfig)
        adoptSpooledCountsLocked()

        // Snapshotting empties the store, so each failure path below must restore memory or the
        // data is lost.
        val memory = storeLock.withLock { snapshotLocked() }
        val persisted = withContext(ioDispatcher) { disk?.read() }
        // A null merge means both sources were empty; the flush is treated as successful.
        val snapshot = TelemetrySnapshot.merge(persisted, memory) ?: return true
        val body = try {
            json.encodeToString(OtlpMetricsRequest.serializer(), buildRequest(id, snapshot))
        } catch (t: Throwable) {
            WildLogger.log("[Analytics] telemetry encode failed reason=" + t.javaClass.simpleName, LogLevel.DEBUG)
            null
        }
        if (body == null) {
            // Only memory is restored; the spool was never cleared and keeps its own data.
            if (memory == null) return false
            storeLock.withLock { restoreLocked(memory) }
            return false
        }

        // Delivered clears the spool. Retryable puts memory back and keeps the spool for the next
        // attempt. Rejected drops both and records FLUSH_FAILED_PERMANENTLY in the new window.
        return when (withContext(ioDispatcher) { transport.postMetrics(currentConfig.collectorUrl, body) }) {
            is TelemetryExportResult.Delivered -> {
                withContext(ioDispatcher) { disk?.clear() }
                WildLogger.log(
                    "[Analytics] telemetry flushed series=${snapshot.counts.size + snapshot.histograms.size}",
                    LogLevel.DEBUG,
                )
                true
            }
            is TelemetryExportResult.Retryable -> {
                if (memory != null) storeLock.withLock { restoreLocked(memory) }
                false
            }
            is TelemetryExportResult.Rejected -> {
                increment("wildlife.ads.sdk.error.dropped", "reason", "FLUSH_FAILED_PERMANENTLY")
                withContext(ioDispatcher) { disk?.clear() }
                false
            }
        }
    }

    /**
     * Does nothing when the spool is off or the store is empty. Merging with the existing spool
     * keeps earlier unsent data from being overwritten.
     */
    private suspend fun persistLocked() {
        val disk = spoolIfEnabled(config) ?: return
        adoptSpooledCountsLocked()
        val memory = storeLock.withLock { snapshotLocked() } ?: return
        val persisted = withContext(ioDispatcher) { disk.read() }
        val snapshot = TelemetrySnapshot.merge(persisted, memory) ?: return
        val saved = withContext(ioDispatcher) { disk.write(snapshot) }
        // On a failed write, memory is restored for a later flush and SPOOL_FULL is counted.
        if (!saved) {
            storeLock.withLock { restoreLocked(memory) }
            increment("wildlife.ads.sdk.error.dropped", "reason", "SPOOL_FULL")
        }
    }

    private fun spoolIfEnabled(config: TelemetryConfig): TelemetrySpool? =
        if (config.spoolEnabled) spool else null

    private fun snapshotLocked(): TelemetrySnapshot? {
        if (counts.isEmpty() && histograms.isEmpty()) return null
        // Falls back to the current time when no write has opened a window.
        val start = windowStartMs.takeIf { it != 0L } ?: clock.nowMs()
        val end = clock.nowMs()
        val countsSnapshot = counts.entries.associate { TelemetrySnapshot.encodeKey(it.key) to it.value }
        val histsSnapshot = histograms.entries.associate { TelemetrySnapshot.encodeKey(it.key) to it.value }
        val snapshot = TelemetrySnapshot(
            windowStartMs = start,
            windowEndMs = end,
            counts = countsSnapshot,
            histograms = histsSnapshot,
        )
        counts.clear()
        histograms.clear()
        windowStartMs = 0L
        return snapshot
    }

    /**
     * Adds counts and combines histograms with plus into any existing series. Keys that fail to
     * decode are skipped. The window start becomes the earlier one; for example, a store start of
     * 1000 and a snapshot start of 800 give 800.
     */
    private fun restoreLocked(snapshot: TelemetrySnapshot) {
        snapshot.counts.forEach { (encodedKey, value) ->
            val key = TelemetrySnapshot.decodeKey(encodedKey) ?: return@forEach
            counts[key] = (counts[key] ?: 0L) + value
        }
        snapshot.histograms.forEach { (encodedKey, value) ->
            val key = TelemetrySnapshot.decodeKey(encodedKey) ?: return@forEach
            histograms[key] = histograms[key]?.plus(value) ?: value
        }
        windowStartMs = if (windowStartMs == 0L) snapshot.windowStartMs else minOf(windowStartMs, snapshot.windowStartMs)
    }

    private suspend fun scheduleDebouncedFlush() {
        synchronized(timerLock) {
            // The first event of a burst schedules the flush. Example: events at 0, 2 and 4 s give
            // one flush near 5 s; an event at 6 s schedules another near 11 s.
            if (pendingDebounce?.isActive == true) return
            pendingDebounce = scope.launch {
                delay(DEBOUNCE_MS)
                flush()
            }
        }
    }

    private fun startTimer() {
        synchronized(timerLock) {
            if (!config.enabled || flushJob?.isActive == true) return
            flushJob = scope.launch {
                // The loop ends on cancellation or, after the current delay, once config is
                // disabled.
                while (isActive && config.enabled) {
                    delay(config.flushIntervalMs)
                    flush()
                }
            }
        }
    }

    private fun cancelTimer() {
        synchronized(timerLock) {
            // Only the periodic job is cancelled; a pending debounced flush still runs.
            flushJob?.cancel()
            flushJob = null
        }
    }

    private fun buildRequest(identity: TelemetryIdentity, snapshot: TelemetrySnapshot): OtlpMetricsRequest {
        // Milliseconds become nanoseconds as decimal strings; for example, 1500 ms becomes
        // "1500000000".
        val startNs = (snapshot.windowStartMs * 1_000_000L).toString()
        val endNs = (snapshot.windowEndMs * 1_000_000L).toString()
        val commonAttrs = listOf(
            OtlpAttribute("game_id", OtlpAnyValue(identity.gameId)),
            OtlpAttribute("sdk_environment", OtlpAnyValue(identity.sdkEnvironment)),
            OtlpAttribute("platform", OtlpAnyValue(identity.platform)),
            OtlpAttribute("sdk_version", OtlpAnyValue(identity.sdkVersion)),
        )
        // Data points are grouped by metric name. Each point carries the common identity
        // attributes plus its series tags, and all points share the window bounds.
        val sums = mutableMapOf<String, MutableList<OtlpNumberDataPoint>>()
        snapshot.counts.forEach { (encodedKey, count) ->
            val key = TelemetrySnapshot.decodeKey(encodedKey) ?: return@forEach
            sums.getOrPut(key.metric) { mutableListOf() }.add(
                OtlpNumberDataPoint(
                    attributes = commonAttrs + key.tags.map { tag ->
                        OtlpAttribute(tag.key, OtlpAnyValue(tag.value))
                    },
                    startTimeUnixNano = startNs,
                    timeUnixNano = endNs,
                    asInt = count.toString(),
                ),
            )
        }

        val histogramGroups = mutableMapOf<String, MutableList<OtlpHistogramDataPoint>>()
        snapshot.histograms.forEach { (encodedKey, hist) ->
            val key = TelemetrySnapshot.decodeKey(encodedKey) ?: return@forEach
            histogramGroups.getOrPut(key.metric) { mutableListOf() }.add(
                OtlpHistogramDataPoint(
                    attributes = commonAttrs + key.tags.map { tag -> OtlpAttribute(tag.key, OtlpAnyValue(tag.value)) },
                    startTimeUnixNano = startNs,
                    timeUnixNano = endNs,
                    count = hist.count.toString(),
                    sum = hist.sum,
                    bucketCounts = hist.buckets.map { it.toString() },
                    explicitBounds = TelemetryHistogram.BOUNDS_MS.map { it.toDouble() },
                ),
            )
        }

        // Counter metrics are added first, followed by histogram metrics with unit ms.
        val metrics = mutableListOf<OtlpMetric>()
        sums.forEach { (metricName, dataPoints) ->
            metrics.add(
                OtlpMetric(
                    name = metricName,
                    sum = OtlpSum(dataPoints = dataPoints),
                ),
            )
        }
        histogramGroups.forEach { (metricName, dataPoints) ->
            metrics.add(
                OtlpMetric(
                    name = metricName,
                    unit = "ms",
                    histogram = OtlpHistogram(dataPoints = dataPoints),
                ),
            )
        }

        return OtlpMetricsRequest(
            resourceMetrics = listOf(
                OtlpResourceMetrics(
                    resource = OtlpResource(identity.resourceAttributes()),
                    scopeMetrics = listOf(OtlpScopeMetrics(metrics = metrics)),
                ),
            ),
        )
    }

    override fun reportError(code: TelemetryErrorCode, message: String, throwable: Throwable?) {
        try {
            // Deduplication happens before the enabled check, so a code first reported while
            // telemetry is off is never counted later.
            if (!reportedCodes.add(code.name)) return
            val truncated = message.take(MAX_MESSAGE_CHARS)
            // Analytics and crash context receive the truncated message whatever the telemetry
            // config says.
            analytics?.internalError(code.source, code.name, truncated)
            crashContext.logError(code.name, truncated)
            if (config.enabled) {
                // Detail sampling is decided on each report, not cached per cohort.
                val detailEnabled = config.detailEnabled && sampler.isSampledIn(config.detailSamplingRate)
                scope.launch {
                    if (detailEnabled) recordDetail(code, truncated, throwable)
                    else increment(TelemetryMetric.ERROR, TelemetryTags.CODE, code.name)
                }
            }
        } catch (t: Throwable) {
            WildLogger.log("[Analytics] telemetry report failed reason=" + t.javaClass.simpleName, LogLevel.DEBUG)
        }
    }

    private fun recordDetail(code: TelemetryErrorCode, message: String, throwable: Throwable?) {
        // Without an identity, no log is sent.
        val id = identity ?: return
        // Keep only the stack frame lines of the trace.
        val stack = throwable?.let {
            it.stackTraceToString()
                .lineSequence()
                .filter { line -> line.trimStart().startsWith("at ") }
                .joinToString("\n")
                .take(MAX_STACK_CHARS)
        }
        scope.launch {
            val log = TelemetryLog(
                resourceAttributes = id.resourceAttributes(),
                timeUnixNano = (clock.nowMs() * 1_000_000L).toString(),
                severityText = "ERROR",
                severityNumber = 17,
                body = OtlpAnyValue(message.take(MAX_MESSAGE_CHARS)),
                attributes = listOf(
                    OtlpAttribute(TelemetryTags.CODE, OtlpAnyValue(code.name)),
                    OtlpAttribute(TelemetryTags.SESSION_ID, OtlpAnyValue(sessionKeys?.runtimeId.orEmpty())),
                ) + stack?.let { listOf(OtlpAttribute(TelemetryTags.EXCEPTION_STACK, OtlpAnyValue(it))) }.orEmpty(),
            )
            // The transport result is ignored, and the collector URL is read from config at send
            // time.
            withContext(ioDispatcher) { transport.postLogs(config.collectorUrl, json.encodeToString(OtlpLogsRequest.serializer(), log.toRequest())) }
        }
    }

    companion object {
        /** Maximum length of a reported error message. */
        const val MAX_MESSAGE_CHARS = 512
        /** Maximum length of a reported stack trace. */
        const val MAX_STACK_CHARS = 2048
        /**
         * Delay between the first event of a burst and its flush.
         */
        private const val DEBOUNCE_MS = 5_000L
    }

    private val json = Json {
        // Default-valued fields are written, and properties whose value is null are left out of
        // the output.
        encodeDefaults = true
        explicitNulls = false
    }
}
