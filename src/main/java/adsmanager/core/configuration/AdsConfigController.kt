/*
 * Decides which ads config the SDK runs on and keeps it current afterward. resolveInitialConfig
 * picks one of four sources: a baked-in config, a remote fetch with retries, a usable disk cache
 * or a caller fallback. It records the chosen ConfigSource and starts a recovery loop when that
 * source is not REMOTE. recoverLoop then calls maybeRecover every 30 s until a fetch succeeds and
 * onConfigRecovered receives the new config. Later fetches for foreground, player or param
 * changes go through refresh, whose isRefreshing latch keeps one in flight, and all fetching paths
 * share the fetchingStopped flag.
 */
package adsmanager.core.configuration

import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.analytics.SdkInitFailureReason
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.LogLevel
import adsmanager.core.internal.Clock
import adsmanager.core.internal.ElapsedRealtimeClock
import adsmanager.core.internal.ReliableExecutor
import adsmanager.core.mediation.MediationAvailability
import adsmanager.core.utils.WildLogger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Fetches and manages the [WildAdsConfig]: the cold-start fetch, metadata
 * updates, optional foreground refresh, and disk-cache degradation with
 * self-recovery.
 *
 * Owns the [configurationManager] and the config-side [adsAnalytics]
 * reporter. Timing runs on the injected [clock] (production:
 * `ElapsedRealtimeClock`).
 *
 * Thread-safety: state shared across threads is [Volatile] /
 * [AtomicBoolean]; [configParams] has a small guard lock.
 */
internal class AdsConfigController(
    val configurationManager: IConfigurationManager,

    /** ADS Event - used by the init, foreground and degradation-recovery paths. */
    val adsAnalytics: IAnalyticsReporter,

    /** Scope for config fetches and the degraded-mode recovery loop. */
    private val asyncScope: CoroutineScope,

    /** Retry budget ([ReliableExecutor] attempts) for the init config fetch. */
    private val maxConfigFetchRetries: Int = 3,

    /**
     * Monotonic time source. Production: ElapsedRealtimeClock.
     */
    val clock: Clock = ElapsedRealtimeClock,

    /**
     * Whether [MediationId] was compiled into this build. Production reads
     * [MediationAvailability].
     */
    private val isMediationIncludedInBuild: (MediationId) -> Boolean =
        { id -> MediationAvailability.isIncludedInBuild(id) },
) {

    // Set once by stopFetching and never cleared here; refresh, runRefresh, maybeRecover,
    // recoverOnce and recoverLoop all check it before starting work.
    @Volatile
    private var fetchingStopped = false

    // Read by recoverOnce after a successful recovery fetch; while null, a recovery lands without
    // notifying anyone.
    private var onConfigRecovered: ((WildAdsConfig) -> Unit)? = null

    // Null until applyRefreshConfig runs, and maybeRefreshOnForeground does nothing while it is
    // null.
    @Volatile
    private var refreshConfig: ConfigRefreshConfig? = null

    /** When the live config was last fetched remotely; null until then. */
    @Volatile
    var lastFetchedAtMs: Long? = null

    /**
     * When the last foreground refresh attempt was made. The freshness gate alone can't rate-limit foreground spam: a failed refresh leaves
     * [lastFetchedAtMs] old, so every background/foreground toggle within
     * minIntervalMs of a dead endpoint would hammer it.
     */
    @Volatile
    private var lastForegroundAttemptAtMs: Long? = null

    /** Where the live config came from. */
    @Volatile
    private var currentSource: ConfigSource = ConfigSource.REMOTE

    /**
     * Latest player id given to [updatePlayerId] / [resolveInitialConfig].
     */
    @Volatile
    private var playerId: String = ""

    /**
     * Consumer-supplied config-fetch parameters, pushed to [configurationManager]
     * on every change. Guarded by [configParamsLock]: merge/remove are
     * read-modify-write and apply-to-manager + state commit as one, so
     * concurrent [setConfigParams] / [removeConfigParams] calls can't lose updates.
     */
    @Volatile
    private var configParams: Map<String, String> = emptyMap()
    // Taken only by setConfigParams and removeConfigParams.
    private val configParamsLock = Any()

    /** Single-flight latch: a trigger storm must not stack config fetches. */
    val isRecovering = AtomicBoolean(false)

    /** Single-flight latch: background ticks during one fetch are dropped. */
    val isRefreshing = AtomicBoolean(false)

    /** One-shot: the degraded-state recovery loop is launched at most once. */
    private val recoveryLoopStarted = AtomicBoolean(false)

    /** Serializes publishing a recovered config. */
    private val publishLock = Any()

    // Maps a fetch error to the short code sent with analytics. It unwraps ReliableExecutor's
    // AllAttemptsFailed first so the code names the last attempt's error; for example,
    // AllAttemptsFailed wrapping a NotFound gives "not_found".
    fun configErrorCode(e: Throwable?): String? = when (e?.rootCauseOf()) {
        is ConfigError.NetworkError -> "network_error"
        is ConfigError.DecodingError -> "decoding_error"
        is ConfigError.NotFound -> "not_found"
        is ConfigError.NoData -> "no_data"
        is ConfigError.ApiResponseError -> "api_response_error"
        // A null error gives no code; any other Throwable, including a ConfigError subtype not
        // listed above, falls to "unknown_error".
        null -> null
        else -> "unknown_error"
    }

    /** Starts a background refresh unless fetching is stopped or one is already running. */
    private fun refresh(trigger: ConfigFetchTrigger, onStarted: () -> Unit = {}) {
        // The compareAndSet both checks and claims the latch, so only one of many concurrent
        // triggers proceeds; a stopped controller returns before claiming it.
        if (fetchingStopped || !isRefreshing.compareAndSet(false, true)) return
        // Runs synchronously before the launch and only for the caller that won the latch, so
        // maybeRefreshOnForeground stamps its attempt time only when a refresh really starts.
        onStarted()
        asyncScope.launch { runRefresh(trigger) }
    }

    // The fetched config is discarded here; only the fetch timestamp is recorded.
    private suspend fun runRefresh(trigger: ConfigFetchTrigger) {
        try {
            // Re-checked because stopFetching may have run between the launch and this point; the
            // finally block still clears the latch.
            if (fetchingStopped) return
            fetchFreshConfig()
            // Only reached on success, so a failed refresh keeps the old timestamp and the config
            // keeps aging.
            lastFetchedAtMs = clock.nowMs()
        } catch (e: Exception) {
            WildLogger.log("[Config] refresh failed trigger=${trigger.value} reason=${e.message}", LogLevel.WARNING)
        } finally {
            // Released on every exit, so a failure or early return never blocks later refreshes.
            isRefreshing.set(false)
        }
    }

    /**
     * Keeps retrying the remote fetch every 30 s until it succeeds or fails
     * terminally; [startAttempt] continues the attempt count.
     */
    suspend fun retryRemoteUntilResolved(
        startAttempt: Int,
        onFetchError: (Throwable, Int) -> Unit,
    ): InitResolution {
        var attempt = startAttempt
        while (true) {
            // The wait comes first, so even the first fetch of a call happens 30 s in; the
            // interval never grows.
            delay(30_000L)
            try {
                val config = configurationManager.fetchConfig(WildAdsConfig::class.java)
                return InitResolution.Resolved(config)
            } catch (e: Exception) {
                // The callback sees the attempt number before it is incremented; with startAttempt
                // 3 the first failure here reports 3.
                onFetchError(e, attempt)
                val nextAttempt = attempt + 1
                // A NotFound or decode error ends the loop with Failed carrying nextAttempt, 4 in
                // that example. Other errors keep it looping until a success or until the calling
                // coroutine is cancelled, as withTimeoutOrNull does in resolveInitialConfig.
                terminalFailure(e, nextAttempt)?.let { return it }
                WildLogger.log("[Config] init fetch retry failed; still retrying reason=" + e.message, LogLevel.WARNING)
                attempt = nextAttempt
            }
        }
    }

    /** The last attempt's error when [ReliableExecutor] gave up, else the error itself. */
    private fun Throwable.rootCauseOf(): Throwable =
        (this as? ReliableExecutor.ExecutionError.AllAttemptsFailed)?.lastError ?: this

    /** Errors that no retry can fix end init; everything else keeps retrying. */
    private fun terminalFailure(e: Throwable, attempts: Int): InitResolution.Failed? = when (e.rootCauseOf()) {
        is ConfigError.NotFound -> InitResolution.Failed(
            SdkInitFailureReason.CONFIG_NOT_FOUND,
            e.message ?: "config not found",
            attempts,
        )
        is ConfigError.DecodingError -> InitResolution.Failed(
            SdkInitFailureReason.CONFIG_DECODE_ERROR,
            e.message ?: "config decode error",
            attempts,
        )
        else -> null
    }

    /**
     * The disk-cached config, or null when there is none or its mediation
     * isn't compiled into this build.
     */
    suspend fun usableCachedConfig(): WildAdsConfig? {
        // No cache means null with no logging or analytics.
        val config = configurationManager.getCachedConfig(WildAdsConfig::class.java) ?: return null
        // A cache whose mediation this build lacks is treated as unusable and dropped rather than
        // returned.
        if (isMediationIncludedInBuild(config.mediation)) return config
        WildLogger.log(
            "[Config] ignoring the disk cache, its mediation is not in this build mediation=" + config.mediation,
            LogLevel.WARNING,
        )
        // Reported with an empty first argument, as applyRefreshConfig also does.
        adsAnalytics.configInvalid("", "mediation", config.mediation.toString(), "cached_mediation_not_in_build")
        return null
    }

    /** Stores the refresh settings, clamping a negative minIntervalMs to the default. */
    fun applyRefreshConfig(refreshConfig: ConfigRefreshConfig) {
        // Example: minIntervalMs -5 is reported and replaced by the ConfigRefreshConfig() default.
        // Zero is kept, and then both interval checks in maybeRefreshOnForeground always pass.
        var config = refreshConfig
        if (config.minIntervalMs < 0L) {
            WildLogger.log(
                "[Config] invalid config; clamping to a safe value field=configRefreshConfig.minIntervalMs value=" +
                    config.minIntervalMs + " reason=must_be_non_negative",
                LogLevel.ERROR,
            )
            adsAnalytics.configInvalid(
                "",
                "configRefreshConfig.minIntervalMs",
                config.minIntervalMs.toString(),
                "must_be_non_negative",
            )
            config = config.copy(minIntervalMs = ConfigRefreshConfig().minIntervalMs)
        }
        // Stored even when refreshOnForeground is false; that flag is checked at foreground time.
        this.refreshConfig = config
    }

    /** Enters degraded mode and (re)starts the recovery loop now. Debug only. */
    fun enterDegradedStateForDebug() {
        // A non-REMOTE source makes isDegraded true, so recoverLoop and maybeRecover will act.
        currentSource = ConfigSource.DISK_CACHE
        // Clearing the one-shot flag lets startRecoveryLoop launch a loop again even if one was
        // launched before.
        recoveryLoopStarted.set(false)
        startRecoveryLoop()
    }

    // DISK_CACHE and DEFAULT both count as degraded.
    fun isDegraded(): Boolean = currentSource != ConfigSource.REMOTE

    // A single direct fetch with no retries, timeout or latch; the retrying wrapper lives in
    // resolveInitialConfig.
    suspend fun fetchFreshConfig(): WildAdsConfig = configurationManager.fetchConfig(WildAdsConfig::class.java)

    /** Milliseconds since the live config was fetched remotely; null if it wasn't. */
    fun getConfigAgeMs(): Long? = lastFetchedAtMs?.let { clock.nowMs() - it }

    fun getCurrentSource(): ConfigSource = currentSource

    fun getOnConfigRecovered(): ((WildAdsConfig) -> Unit)? = onConfigRecovered

    fun getPlayerId(): String = playerId

    suspend fun initialize(clientSecretKey: String, appName: String, appVersion: String) {
        // Only forwards the credentials; no state in this controller changes.
        configurationManager.initialize(clientSecretKey, appName, appVersion)
    }

    fun maybeRecover() {
        // Three gates in order: not stopped, still degraded, and winning the isRecovering latch. A
        // storm of triggers therefore runs at most one recoverOnce at a time.
        if (!fetchingStopped && isDegraded() && isRecovering.compareAndSet(false, true)) {
            asyncScope.launch { recoverOnce() }
        }
    }

    /** One recovery attempt from a degraded source; a success makes the config REMOTE again. */
    private suspend fun recoverOnce() {
        try {
            // Re-checked inside the coroutine, since another recovery or stopFetching may have
            // landed after the launch.
            if (fetchingStopped || !isDegraded()) return
            val config = fetchFreshConfig()
            // Source and timestamp are written together under publishLock, the only place that
            // lock is taken.
            synchronized(publishLock) {
                currentSource = ConfigSource.REMOTE
                lastFetchedAtMs = clock.nowMs()
            }
            // Invoked outside the lock, after the state already says REMOTE; the callback gets
            // the recovered config to apply.
            onConfigRecovered?.invoke(config)
        } catch (e: Exception) {
            WildLogger.log("[Config] recovery fetch failed reason=${e.message}", LogLevel.WARNING)
        } finally {
            // Cleared on every exit so the next tick of recoverLoop can try again.
            isRecovering.set(false)
        }
    }

    // Launched only through startRecoveryLoop.
    private suspend fun recoverLoop() {
        // The condition is checked before each wait, so once a recovery flips the source to
        // REMOTE, or fetching stops, the loop ends at its next check.
        while (!fetchingStopped && isDegraded()) {
            delay(30_000L)
            // maybeRecover launches and returns at once; a tick that lands while an earlier
            // attempt is still running is dropped by the isRecovering latch.
            maybeRecover()
        }
    }

    /**
     * Refreshes on foreground when enabled, not degraded, and both the
     * config and the last attempt are older than minIntervalMs.
     */
    fun maybeRefreshOnForeground() {
        // With no refresh settings applied, no foreground refresh ever happens.
        val refreshConfig = this.refreshConfig ?: return
        if (!refreshConfig.refreshOnForeground || isDegraded()) return
        // Until some fetch succeeds this returns here; after a baked-in init config, that lasts
        // until a params or player refresh succeeds.
        val lastFetchedAtMs = this.lastFetchedAtMs ?: return
        val nowMs = clock.nowMs()
        val configAgeMs = nowMs - lastFetchedAtMs
        // Worked example: minIntervalMs 60000, fetched at 10000 and now 100000 gives an age of
        // 90000, which passes.
        if (configAgeMs < refreshConfig.minIntervalMs) {
            WildLogger.log(
                "[Config] foreground refresh skipped; config is fresh config_age_ms=$configAgeMs" +
                    " min_interval_ms=${refreshConfig.minIntervalMs}",
                LogLevel.DEBUG,
            )
            return
        }
        val sinceAttemptMs = lastForegroundAttemptAtMs?.let { nowMs - it }
        // Continuing: a previous attempt at 70000 gives 30000 < 60000, so this call skips; with no
        // earlier attempt it goes ahead.
        if (sinceAttemptMs != null && sinceAttemptMs < refreshConfig.minIntervalMs) {
            WildLogger.log(
                "[Config] foreground refresh skipped; last attempt is too recent since_attempt_ms=$sinceAttemptMs" +
                    " min_interval_ms=${refreshConfig.minIntervalMs}",
                LogLevel.DEBUG,
            )
            return
        }
        WildLogger.log(
            "[Config] refreshing config on foreground config_age_ms=$configAgeMs" +
                " min_interval_ms=${refreshConfig.minIntervalMs}",
            LogLevel.INFO,
        )
        // The attempt time is the nowMs read above, stamped only if refresh actually starts; a
        // refresh already running or stopped fetching leaves it unchanged.
        refresh(ConfigFetchTrigger.FOREGROUND) { lastForegroundAttemptAtMs = nowMs }
    }

    fun refreshForParamsChange() {
        // Unlike the foreground path, no interval or degraded check applies; only the stop flag
        // and the latch do.
        refresh(ConfigFetchTrigger.PARAMS_CHANGE)
    }

    fun refreshForPlayerChange() {
        refresh(ConfigFetchTrigger.PLAYER_CHANGE)
    }

    /** Removes the given param keys; returns whether the params changed. */
    fun removeConfigParams(keys: Set<String>): Boolean {
        // An empty set returns early without touching configurationManager.
        if (keys.isEmpty()) return false
        val current: Map<String, String>
        val paramsChanged: Boolean
        synchronized(configParamsLock) {
            val merged = configParams - keys
            // Removing keys that aren't present yields an equal map, so this is false, yet the
            // manager is still given the map.
            paramsChanged = merged != configParams
            current = merged
            configParams = merged
            // Called inside the lock so that racing callers can't leave the manager and
            // configParams holding different maps.
            configurationManager.setConfigParams(merged)
        }
        if (paramsChanged) {
            WildLogger.log("[Config] params removed keys=$keys remaining=${current.keys}", LogLevel.INFO)
        }
        return paramsChanged
    }

    /**
     * Resolves the INITIAL config for [playerId]. A baked-in [config] is used
     * as is. Otherwise the remote fetch runs, backed by a usable disk cache or
     * [fallback]; with such a fallback the wait is bounded by the cache's
     * configTimeoutMs (else [timeoutMs]), `<= 0` meaning no bound. Degraded
     * sources start the recovery loop.
     */
    suspend fun resolveInitialConfig(
        playerId: String,
        config: WildAdsConfig?,
        fallback: WildAdsConfig? = null,
        timeoutMs: Long = 0L,
        onFetchError: (Throwable, Int) -> Unit,
    ): InitResolution {
        // Stored here only; unlike updatePlayerId, it is not forwarded to configurationManager.
        this.playerId = playerId
        var source = ConfigSource.REMOTE
        var attempts = 0
        // Wall-clock time, not the injected clock; it only measures durationMs for analytics.
        val requestStartMs = System.currentTimeMillis()

        // Fetch with retries; on failure use the cache, end on a terminal error, or keep retrying.
        suspend fun resolveFromRemote(cached: WildAdsConfig?): RemoteOutcome {
            try {
                // Runs up to maxConfigFetchRetries attempts through ReliableExecutor with a 20_000
                // ms timeout. The handler reports each failure to onFetchError with the count so
                // far, bumps attempts and returns whether the error is a ConfigError.
                val fetched = ReliableExecutor.execute(
                    "Config",
                    maxConfigFetchRetries,
                    timeoutMs = 20_000L,
                    block = { fetchFreshConfig() },
                ) { e, _ ->
                    onFetchError(e, attempts)
                    attempts++
                    e is ConfigError
                }
                return RemoteOutcome.Remote(fetched)
            } catch (e: Exception) {
                // With a usable cache, any failure, terminal or not, falls back to the cache along
                // with its error code.
                if (cached != null) return RemoteOutcome.Cached(cached, e.message, configErrorCode(e))
                // Without a cache, a terminal error reports maxConfigFetchRetries as its attempt
                // count; other errors fall through to the 30 s retry loop, continuing from
                // attempts.
                terminalFailure(e, maxConfigFetchRetries)?.let { return RemoteOutcome.Terminal(it) }
            }
            return when (val resolution = retryRemoteUntilResolved(attempts, onFetchError)) {
                is InitResolution.Resolved -> RemoteOutcome.Remote(resolution.config)
                is InitResolution.Failed -> RemoteOutcome.Terminal(resolution)
            }
        }

        // A baked-in config skips the disk cache entirely.
        val cached = if (config == null) usableCachedConfig() else null
        // A usable disk cache brings its own deadline and is preferred as the fallback
        val deadlineMs = if (cached != null) cached.initConfig.configTimeoutMs ?: 10_000L else timeoutMs
        val fallbackConfig = cached ?: fallback
        // Without a fallback the deadline is dropped, since a timeout would have nothing to
        // resolve to.
        if (deadlineMs > 0L && fallbackConfig == null) {
            WildLogger.log("[Config] init deadline ignored, nothing to fall back on timeout_ms=$deadlineMs", LogLevel.WARNING)
        }
        val remoteOutcome = when {
            config != null -> RemoteOutcome.Remote(config)
            // Unbounded path: it returns only after a remote success, a cache fallback or a
            // terminal error.
            deadlineMs <= 0L || fallbackConfig == null -> resolveFromRemote(cached)
            else -> withTimeoutOrNull(deadlineMs) {
                resolveFromRemote(cached)
            } ?: RemoteOutcome.TimedOut
        }
        val (resolved, errorCode, errorMessage) = when (remoteOutcome) {
            is RemoteOutcome.Remote -> Triple(remoteOutcome.config, null, null).also {
                // Only a fetched config counts as fresh; a baked-in one was never fetched
                if (config == null) lastFetchedAtMs = clock.nowMs()
            }
            is RemoteOutcome.Cached -> {
                // The failed fetch's code and message are carried into the analytics event.
                source = ConfigSource.DISK_CACHE
                Triple(remoteOutcome.config, remoteOutcome.errorCode, remoteOutcome.errorMessage)
            }
            is RemoteOutcome.Terminal -> return remoteOutcome.failure
            // fallbackConfig is non-null here because TimedOut only comes from the
            // withTimeoutOrNull branch, which needs a fallback; the cache gives DISK_CACHE and the
            // caller's fallback gives DEFAULT.
            RemoteOutcome.TimedOut -> Triple(
                fallbackConfig!!,
                null,
                "config fetch exceeded ${deadlineMs}ms",
            ).also { source = if (cached != null) ConfigSource.DISK_CACHE else ConfigSource.DEFAULT }
        }
        val durationMs = System.currentTimeMillis() - requestStartMs
        if (source == ConfigSource.DISK_CACHE) WildLogger.log("[Config] using the disk-cache fallback", LogLevel.INFO)
        // Published before analytics and before the degraded check below, so isDegraded reflects
        // this init.
        currentSource = source
        // The success flag is true only for a REMOTE source, which includes a baked-in config.
        adsAnalytics.configFetch(
            resolved.mediation.toString(),
            playerId,
            source.value,
            ConfigFetchTrigger.INIT.value,
            durationMs,
            source == ConfigSource.REMOTE,
            errorCode,
            errorMessage,
        )
        // Both DISK_CACHE and DEFAULT start the loop; a terminal failure has already returned and
        // starts nothing.
        if (isDegraded()) startRecoveryLoop()
        return InitResolution.Resolved(resolved)
    }

    /**
     * Merges the supported params (see [ConfigParams.ALLOWED_KEYS]) into the
     * current ones; unsupported keys are logged and ignored. Returns whether
     * the params changed.
     */
    fun setConfigParams(params: Map<String, String>): Boolean {
        // Example: with current {a=1} and params {a=1, z=2} where z is unsupported, z is logged
        // and {a=1} merges to an equal map. The call returns false, though the manager still gets
        // the map.
        val allowed = params.filterKeys { ConfigParams.ALLOWED_KEYS.contains(it) }
        val ignored = params.keys - allowed.keys
        if (ignored.isNotEmpty()) {
            WildLogger.log("[Config] ignoring unsupported params keys=$ignored", LogLevel.WARNING)
        }
        // Empty or all-unsupported input returns false without touching the manager.
        if (allowed.isEmpty()) return false
        val current: Map<String, String>
        val paramsChanged: Boolean
        synchronized(configParamsLock) {
            // Map addition lets new values overwrite existing keys.
            val merged = configParams + allowed
            paramsChanged = merged != configParams
            current = merged
            configParams = merged
            configurationManager.setConfigParams(merged)
        }
        if (paramsChanged) {
            WildLogger.log("[Config] params changed keys=${current.keys}", LogLevel.INFO)
        }
        return paramsChanged
    }

    fun setMetadata(metadata: IWildAdsMetadata) {
        configurationManager.setMetadata(metadata)
    }

    /** Callback run when a recovery lands. */
    fun setOnConfigRecovered(onConfigRecovered: ((WildAdsConfig) -> Unit)?) {
        // Replaces any earlier callback; passing null removes it.
        this.onConfigRecovered = onConfigRecovered
    }

    /**
     * Arms the session's one-shot recovery loop. Idempotent.
     */
    fun startRecoveryLoop() {
        // Once claimed, the flag stays set except through enterDegradedStateForDebug, so later
        // calls do nothing.
        if (!recoveryLoopStarted.compareAndSet(false, true)) return
        asyncScope.launch { recoverLoop() }
    }

    /**
     * Stops config fetching for the process lifetime. In-flight fetches are
     * not cancelled.
     */
    fun stopFetching() {
        // Only new work is blocked: a fetch already running still completes and can still update
        // source and timestamp or call onConfigRecovered.
        fetchingStopped = true
    }

    fun updatePlayerId(playerId: String) {
        this.playerId = playerId
        // Kept locally as well, so getPlayerId returns the latest id.
        configurationManager.updatePlayerId(playerId)
    }

    // Outcome handed to the init caller: either a config to run on or a terminal failure. Cache
    // use and timeouts both end as Resolved.
    internal sealed class InitResolution {
        data class Resolved(val config: WildAdsConfig) : InitResolution()

        /**
         * The init path aborted on a terminal config error (not found or
         * decode error).
         */
        data class Failed(
            val reason: SdkInitFailureReason,
            val errorMessage: String,
            val attempts: Int,
        ) : InitResolution()
    }

    // Result of the remote attempt inside resolveInitialConfig, before it is turned into a source,
    // analytics fields and an InitResolution.
    private sealed class RemoteOutcome {
        data class Remote(
            val config: WildAdsConfig,
        ) : RemoteOutcome()

        // The remote fetch failed; the disk cache is used.
        data class Cached(
            val config: WildAdsConfig,
            val errorMessage: String?,
            val errorCode: String?,
        ) : RemoteOutcome()

        /**
         * Ends init at once; resolveInitialConfig returns its failure without sending analytics or
         * starting a recovery loop.
         */
        data class Terminal(
            val failure: InitResolution.Failed,
        ) : RemoteOutcome()

        /**
         * The deadline passed before the remote fetch resolved.
         */
        object TimedOut : RemoteOutcome()
    }
}
