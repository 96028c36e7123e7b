/*
 * Decides whether APS bidding runs and, if so, turns format requests into APS bid runs. initialize
 * passes a gate chain (APS section present, enabled, consent, a binding for the mediation id) and
 * records a session state at each exit, then builds the loader at most once. The config, binding
 * and loader it stores are read later by preBid and slotFor, possibly from other threads. preBid
 * rechecks consent and the enabled flag on every call, maps the format to a slot, and hands the
 * request to ApsBidRunner. onConfigurationChanged replaces only the config.
 */
package adsmanager.core.mediation.aps

import adsmanager.core.api.AdType
import adsmanager.core.configuration.ApsConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.internal.utils.ConsentManager
import adsmanager.core.telemetry.AdsTelemetry
import adsmanager.core.telemetry.NoOpAdsTelemetry
import adsmanager.core.telemetry.TelemetryErrorCode
import android.content.Context
import java.util.ServiceLoader
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns the APS lifecycle: resolves the build's mediation binding, gates on config and consent,
 * holds the initialized loader, serves per-format pre-bids, and exposes the session analytics
 * params.
 */
class ApsController(
    private val context: Context,
    private val loaderProvider: () -> IApsBidLoader? = { ApsSupport.INSTANCE.createLoader() },
    private val bindings: List<IApsMediationBinding> =
        ServiceLoader
            .load(IApsMediationBinding::class.java, IApsMediationBinding::class.java.classLoader)
            .toList(),
    private val consent: () -> Boolean = { ConsentManager.getUserConsent() },
    private val telemetry: AdsTelemetry = NoOpAdsTelemetry.INSTANCE,
    private val reportFatal: (Throwable) -> Unit = { error ->
        telemetry.reportError(
            TelemetryErrorCode.APS_INIT_FAILED,
            error.message ?: "APS initialization failed",
            error,
        )
    },
) {
    // SDK initialization runs at most once; later initialize() calls do not re-run it.
    private val initialized = AtomicBoolean(false)

    // Volatile like the fields below, because initialize writes them and preBid may read them from
    // another thread.
    @Volatile
    private var binding: IApsMediationBinding? = null

    @Volatile
    private var config: ApsConfig? = null

    @Volatile
    private var loader: IApsBidLoader? = null

    /** Session params describing the APS state, updated by [initialize]. */
    @Volatile
    var sessionAnalyticsParams: Map<String, String> = emptyMap()
        private set

    /**
     * Resolves the binding matching [id] and, when the config enables APS and consent is given,
     * builds and initializes the loader once. No-op when [config] carries no APS section.
     */
    fun initialize(
        config: WildAdsConfig,
        id: MediationId,
    ) {
        // Returning here leaves the earlier config, binding and session params untouched.
        val apsConfig = config.apsConfig ?: return
        this.config = apsConfig
        if (!apsConfig.enabled) {
            sessionAnalyticsParams = ApsSessionStateKt.sessionAnalyticsParams(apsConfig, ApsSessionState.DISABLED)
            return
        }
        if (!consent()) {
            sessionAnalyticsParams = ApsSessionStateKt.sessionAnalyticsParams(apsConfig, ApsSessionState.CONSENT_DENIED)
            return
        }
        // When several bindings share the same mediation id, the first one found wins.
        val binding = bindings.firstOrNull { it.mediation == id }
        if (binding == null) {
            sessionAnalyticsParams = ApsSessionStateKt.sessionAnalyticsParams(apsConfig, ApsSessionState.BINDING_MISSING)
            return
        }
        this.binding = binding
        // The flag is set only after every gate passes, so a call that stopped at DISABLED or
        // CONSENT_DENIED can still initialize later. The binding above is reassigned on every
        // passing call.
        if (!initialized.compareAndSet(false, true)) return
        try {
            // A provider that returns null leaves the loader unset and records MODULE_MISSING
            // rather than INIT_FAILED.
            loader =
                loaderProvider()?.also { instance ->
                    instance.initialize(context, apsConfig)
                }
            sessionAnalyticsParams =
                ApsSessionStateKt.sessionAnalyticsParams(
                    apsConfig,
                    if (loader != null) ApsSessionState.INITIALIZED else ApsSessionState.MODULE_MISSING,
                )
        } catch (throwable: Throwable) {
            // A failing APS init is reported and the controller continues without a loader.
            reportFatal(throwable)
            // The flag stays set after a failure, so initialization is never retried and preBid
            // keeps answering NOT_ATTEMPTED.
            loader = null
            sessionAnalyticsParams = ApsSessionStateKt.sessionAnalyticsParams(apsConfig, ApsSessionState.INIT_FAILED)
        }
    }

    /** True iff the current config turns APS on (independent of whether a loader is present). */
    fun isEnabled(): Boolean = config?.enabled == true

    /**
     * Swaps in a freshly fetched config without re-running SDK initialization. No-op when
     * [config] carries no APS section.
     */
    fun onConfigurationChanged(config: WildAdsConfig) {
        // Binding, loader and session params are untouched. A config that turns APS off makes
        // activeLoader return null, so bids stop without a reinitialization.
        config.apsConfig?.let { this.config = it }
    }

    /**
     * Requests an Amazon pre-bid sized for [type] and delivers its outcome through
     * [deliverOnCallbackThread]. [isLeaderboard] routes a banner to the leaderboard slot when
     * one is configured.
     */
    fun preBid(
        type: AdType,
        isLeaderboard: Boolean = false,
        deliverOnCallbackThread: (() -> Unit) -> Unit = ApsBidRunner.DeliverOnCallbackThread,
        onComplete: (ApsBid?, ApsBidOutcome?) -> Unit,
    ) {
        // Consent and the enabled flag are read again on each call, so revoking either stops
        // bidding while the loader stays in place.
        val activeLoader = activeLoader()
        val slot = slotFor(type, isLeaderboard)
        val network = binding?.apsNetwork
        // Example: an enabled config with no rewarded slot UUID gets NOT_ATTEMPTED, while a
        // disabled config gets a null outcome.
        if (activeLoader == null || slot == null || network == null) {
            // A null outcome is reserved for a disabled config.
            onComplete(null, if (isEnabled()) ApsBidOutcome.NOT_ATTEMPTED else null)
            return
        }
        // Outcomes from the runner are never null; the trailing lambda only adapts them to the
        // nullable callback type.
        ApsBidRunner.run(
            loader = activeLoader,
            request =
                ApsBidRequest(
                    adType = type,
                    slotUuid = slot.uuid,
                    width = slot.width,
                    height = slot.height,
                    isVideo = slot.isVideo,
                    network = network,
                ),
            deliverOnCallbackThread = deliverOnCallbackThread,
        ) { bid, outcome -> onComplete(bid, outcome) }
    }

    /** The slot each format bids into, or null when none is configured. */
    fun slotFor(
        type: AdType,
        isLeaderboard: Boolean = false,
    ): ApsSlot? {
        // Without a config (no initialize yet, or no APS section so far) no format has a slot.
        val cfg = config ?: return null
        return when (type) {
            AdType.INTERSTITIAL ->
                if (cfg.interstitialIsVideo) {
                    // Example: a video interstitial yields a 320 by 480 slot flagged as video.
                    cfg.interstitialSlotUuid.toSlot(VIDEO_WIDTH, VIDEO_HEIGHT, isVideo = true)
                } else {
                    // Display interstitial: no creative size is sent.
                    cfg.interstitialSlotUuid.toSlot(width = 0, height = 0, isVideo = false)
                }
            AdType.REWARDED -> cfg.rewardedSlotUuid.toSlot(VIDEO_WIDTH, VIDEO_HEIGHT, isVideo = true)
            AdType.BANNER -> {
                // The leaderboard slot is used only when requested and configured.
                val leaderSlotUuid = cfg.leaderSlotUuid?.takeIf { it.isNotBlank() }
                // Example: isLeaderboard true with a blank leader UUID falls back to the 320 by 50
                // banner slot.
                if (isLeaderboard && leaderSlotUuid != null) {
                    leaderSlotUuid.toSlot(LEADERBOARD_WIDTH, LEADERBOARD_HEIGHT, isVideo = false)
                } else {
                    cfg.bannerSlotUuid.toSlot(BANNER_WIDTH, BANNER_HEIGHT, isVideo = false)
                }
            }
        }
    }

    private fun activeLoader(): IApsBidLoader? {
        if (!consent()) return null
        val cfg = config ?: return null
        if (!cfg.enabled) return null
        return loader
    }

    private fun String?.toSlot(
        width: Int,
        height: Int,
        isVideo: Boolean,
    ): ApsSlot? {
        // A null or blank UUID yields no slot, which preBid reports as NOT_ATTEMPTED when APS is
        // enabled.
        if (this == null || isBlank()) return null
        return ApsSlot(uuid = this, width = width, height = height, isVideo = isVideo)
    }

    // Width and height pairs sent with each bid: banner 320 by 50, leaderboard 728 by 90, video
    // 320 by 480.
    private companion object {
        const val BANNER_HEIGHT = 50
        const val BANNER_WIDTH = 320
        const val LEADERBOARD_HEIGHT = 90
        const val LEADERBOARD_WIDTH = 728
        const val VIDEO_HEIGHT = 480
        const val VIDEO_WIDTH = 320
    }
}
