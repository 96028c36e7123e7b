/*
 * Drives the appharbr creative-monitoring session for one launch. start checks the config and
 * mediation, resolves a bridge and ad types, and begins a process-wide initialization whose
 * completion lands in onOutcome. awaitReady lets mediation wait up to the init timeout, then
 * freezes the state so a late result is only logged. guard, isWatching and the analytics params
 * read the volatile session fields and report nothing useful until start has run. outcomeLock
 * decides, between onOutcome and awaitReady, whether a result counts or arrives late.
 */
package adsmanager.core.mediation.appharbr

import adsmanager.core.api.AdType
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.AppHarbrConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.Clock
import adsmanager.core.internal.ElapsedRealtimeClock
import adsmanager.core.mediation.ICreativeGuard
import adsmanager.core.telemetry.AdsTelemetry
import adsmanager.core.telemetry.NoOpAdsTelemetry
import adsmanager.core.telemetry.TelemetryErrorCode
import adsmanager.core.utils.WildLogger

import android.content.Context

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

internal class AppHarbrController(
    private val context: Context,
    private val bridgeProvider: () -> IAppHarbrBridge? = { AppHarbrSupport.INSTANCE.createBridge() },
    private val clock: Clock = ElapsedRealtimeClock,
    private val telemetry: AdsTelemetry = NoOpAdsTelemetry.INSTANCE,
    private val onMain: (() -> Unit) -> Unit = AppHarbrControllerKt::runOnMain,
    private val isMainThread: () -> Boolean = AppHarbrControllerKt::isMainThread,
    private val processInit: () -> AppHarbrProcessInit = { AppHarbrProcessInit.shared },
) {

    @Volatile private var config: AppHarbrConfig? = null
    // Null until start runs; each early exit in start leaves a distinct state here.
    @Volatile private var state: AppHarbrSessionState? = null
    @Volatile private var bridge: IAppHarbrBridge? = null
    @Volatile private var adTypes: Set<AdType>? = null
    // Null when start exited early, which makes awaitReady return at once.
    @Volatile private var pending: Deferred<AppHarbrProcessInit.Outcome>? = null
    private val outcomeLock = Any()

    // Set by awaitReady once it gives up waiting; from then on onOutcome only logs. It is read and
    // written only under outcomeLock, so it needs no @Volatile.
    private var frozen = false

    @Volatile private var initDurationMs: Long? = null

    @Volatile private var initError: String? = null

    // Keeps the mid-session change message to at most one per controller.
    @Volatile private var configChangeNoted = false

    // INIT_PENDING counts as watching, so a guard is handed out before initialization has
    // finished.
    private val isWatching: Boolean
        get() = state === AppHarbrSessionState.INITIALIZED ||
            state === AppHarbrSessionState.INIT_PENDING

    fun start(
        config: AppHarbrConfig,
        mediationId: MediationId,
    ) {
        // Stored before any check, so analytics and onConfigurationChanged see it even when
        // appharbr stays off.
        this.config = config
        if (!config.enabled) {
            state = AppHarbrSessionState.DISABLED
            return
        }
        // Only MAX is supported; any other mediation ends here, before the bridge is resolved.
        if (mediationId != MediationId.MAX) {
            WildLogger.log("[Mediation] appharbr does not support mediation=$mediationId", LogLevel.INFO)
            state = AppHarbrSessionState.MEDIATION_UNSUPPORTED
            return
        }
        if (config.apiKey.isBlank()) {
            WildLogger.log(
                "[Config] appHarbrConfig enabled but apiKey is empty, appharbr stays off",
                LogLevel.WARNING,
            )
            state = AppHarbrSessionState.KEY_MISSING
            return
        }
        if (config.debug) {
            WildLogger.log("[Config] appHarbrConfig.debug is on; never serve it in production", LogLevel.WARNING)
        }
        val resolved = bridgeProvider()
        if (resolved == null) {
            // Module missing
            state = AppHarbrSessionState.MODULE_MISSING
            return
        }
        // Both are written before state turns INIT_PENDING. Through these volatile writes, a
        // thread that sees the watching state also sees the bridge and types.
        adTypes = resolveAdTypes(config.adTypes)
        bridge = resolved
        state = AppHarbrSessionState.INIT_PENDING
        val settings = AppHarbrInitSettings(
            apiKey = config.apiKey,
            debug = config.debug,
            debugBlockDomains = config.debugBlockDomains,
            muteAds = config.muteAds,
        )
        // The block receives the callback that ends the init. If initialize throws, the error goes
        // to telemetry and becomes a Failure with EXCEPTION_REASON, so the callback is still
        // invoked.
        val job = processInit().start(clock) { callback ->
            WildLogger.log(
                "[Init] appharbr initialization started timeout_ms=${config.getEffectiveInitTimeoutMs()} " +
                    "debug=${config.debug}",
                LogLevel.INFO,
            )
            try {
                resolved.initialize(context, settings, callback)
            } catch (t: Throwable) {
                telemetry.reportError(
                    TelemetryErrorCode.APPHARBR_INIT_FAILED,
                    t.message ?: "AppHarbr initialization failed",
                    t,
                )
                callback(AppHarbrInitResult.Failure(EXCEPTION_REASON))
            }
        }
        pending = job
        // Completion is routed to onOutcome, which reads the result with getCompleted.
        job.invokeOnCompletion { onOutcome(job) }
    }


    // Applies the init result unless awaitReady has already frozen the session. A frozen result
    // leaves state, initDurationMs and initError untouched, and is logged with LATE_SUFFIX outside
    // the lock.
    private fun onOutcome(job: Deferred<AppHarbrProcessInit.Outcome>) {
        val outcome = job.getCompleted()
        // awaitReady sets frozen under this same lock, so a result is either applied before the
        // freeze or treated as late, never both.
        val lateSuffix = synchronized(outcomeLock) {
            if (!frozen) {
                initDurationMs = outcome.durationMs
                when (val result = outcome.result) {
                    AppHarbrInitResult.Success -> state = AppHarbrSessionState.INITIALIZED
                    is AppHarbrInitResult.Failure -> {
                        state = AppHarbrSessionState.INIT_FAILED
                        initError = result.reason
                    }
                }
            }
            if (frozen) LATE_SUFFIX else ""
        }
        when (val result = outcome.result) {
            AppHarbrInitResult.Success -> {
                WildLogger.log(
                    "[Init] appharbr initialized$lateSuffix duration_ms=${outcome.durationMs}",
                    LogLevel.INFO,
                )
            }
            is AppHarbrInitResult.Failure -> {
                WildLogger.log(
                    "[Init] appharbr initialization failed$lateSuffix reason=${result.reason}",
                    LogLevel.WARNING,
                )
            }
        }
    }

    /**
     * @return the creative guard, or `null` when appharbr is not watching.
     */
    fun guard(): ICreativeGuard? {
        // Each call builds a new AppHarbrCreativeGuard from the current fields. A null bridge or
        // type set means start never reached INIT_PENDING.
        val session = bridge ?: return null
        val types = adTypes ?: return null
        val currentConfig = config ?: return null
        return if (!isWatching) {
            null
        } else {
            AppHarbrCreativeGuard(session, onMain, isMainThread, types, currentConfig.getEffectiveDeadlineMs())
        }
    }

    /**
     * @return `true` when appharbr is watching the [type] inventory (i.e. [guard] would wrap it).
     */
    fun isWatching(type: AdType): Boolean = isWatching && adTypes?.contains(type) == true


    // Compares by equals against the config given to start and never stores the new one. The
    // message is emitted only when DEBUG is loggable, though the first difference sets
    // configChangeNoted either way.
    fun onConfigurationChanged(config: WildAdsConfig) {
        if (config.appHarbrConfig != this.config && !configChangeNoted) {
            configChangeNoted = true
            if (WildLogger.isLoggable(LogLevel.DEBUG)) {
                WildLogger.log(
                    "[Config] appHarbrConfig changed mid-session; it applies from the next launch",
                    LogLevel.DEBUG,
                )
            }
        }
    }

    /**
     * Waits up to the configured init timeout for the pending initialization; if it is still
     * pending afterwards, a later outcome no longer changes the session state.
     */
    suspend fun awaitReady() {
        val job = pending ?: return
        // A missing or non-positive timeout skips the wait. For example, with
        // effectiveInitTimeoutMs 0 and init still running, frozen becomes true, timedOut is false,
        // and no warning is logged.
        val configured = config?.getEffectiveInitTimeoutMs() ?: 0L
        if (configured > 0) {
            withTimeoutOrNull(configured) { job.await() }
        }
        // A job that finished during the wait is handled by onOutcome as usual, with nothing
        // frozen.
        if (job.isCompleted) return
        val timedOut = synchronized(outcomeLock) {
            // Covers a result that onOutcome applied between the isCompleted check and taking the
            // lock; such a result is not frozen.
            if (state !== AppHarbrSessionState.INIT_PENDING) return@synchronized false
            frozen = true
            configured > 0
        }
        if (timedOut) {
            WildLogger.log(
                "[Init] appharbr initialization timed out, starting mediation timeout_ms=$configured",
                LogLevel.WARNING,
            )
        }
    }


    // Empty until start has stored a config and a state. DISABLED yields only the state; otherwise
    // debug, ad types, init duration or error, and SDK version are added when known.
    fun getSessionAnalyticsParams(): Map<String, String> {
        val cfg = config ?: return emptyMap()
        val currentState = state ?: return emptyMap()
        if (currentState === AppHarbrSessionState.DISABLED) {
            return mapOf("appharbr_state" to currentState.value)
        }
        return buildMap {
            put("appharbr_state", currentState.value)
            put("appharbr_debug", cfg.debug.toString())
            adTypes?.let { types -> put("appharbr_ad_types", adTypesParam(types)) }
            initDurationMs?.let { put("appharbr_init_ms", it.toString()) }
            initError?.let { put("appharbr_init_error", it) }
            val session = bridge
            if (session != null) {
                // A throwing sdkVersion getter only drops this key.
                runCatching { session.sdkVersion }.getOrNull()?.let { put("appharbr_sdk_version", it) }
            }
        }
    }


    // Returns true as soon as a bridge exists; the launch itself is posted to the main thread, and
    // a failure there is only logged.
    fun launchIntegrationDashboard(): Boolean {
        val session = bridge ?: return false
        onMain {
            runCatching { session.launchIntegrationDashboard() }
                .onFailure {
                    WildLogger.log(
                        "[Debug] appharbr dashboard could not be launched",
                        LogLevel.WARNING,
                        it,
                    )
                }
        }
        return true
    }

    companion object {
        private const val LATE_SUFFIX = " after mediation started"

        const val EXCEPTION_REASON = "EXCEPTION"
        private const val NO_AD_TYPES = "NONE"

        /**
         * Matches each entry, trimmed and case-insensitively, against AdType names. Unknown names
         * are logged and dropped, and duplicates collapse in the set. E.g. " x", "X" and "bogus"
         * give one type if an entry is named X, and "bogus" is logged.
         */
        internal fun resolveAdTypes(raw: List<String>): Set<AdType> {
            val resolved = raw.map { name ->
                name to AdType.entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
            }
            val unknown = resolved.filter { it.second == null }.map { it.first }
            if (unknown.isNotEmpty()) {
                WildLogger.log(
                    "[Config] appHarbrConfig.adTypes values ignored values=${unknown.joinToString(",")}",
                    LogLevel.WARNING,
                )
            }
            // An empty set is still returned and stored, so isWatching(type) is false for every
            // type.
            val types = resolved.mapNotNull { it.second }.toSet()
            if (types.isEmpty()) {
                WildLogger.log(
                    "[Config] appHarbrConfig.adTypes is empty, appharbr monitors no ad",
                    LogLevel.WARNING,
                )
            }
            return types
        }

        /**
         * Follows AdType declaration order rather than set order, so the value is stable; an empty
         * set yields NONE.
         */
        private fun adTypesParam(types: Set<AdType>): String =
            AdType.entries.filter { it in types }.joinToString(",") { it.name }.ifEmpty { NO_AD_TYPES }
    }
}
