/*
 * Wraps one AppLovin MAX banner view behind the IWildBannerAd contract, with optional APS
 * pre-bidding, creative-guard monitoring, adaptive (ANCHORED) sizing and refresh smoothing. A load
 * goes from load(), through an optional APS pre-bid, to MaxAdView.loadAd. The MAX callbacks then
 * update the loaded-creative state, settle the refresh guard and notify the host listener.
 * Auto-refresh starts and stops with attach and detach. The refresh guard sees every load start,
 * settle, pause and resume so it can recover a refresh lost while paused. destroy() tears down the
 * current view and builds a fresh, paused one, resetting per-view sizes, guard state and bid
 * ceiling, while the listener is kept.
 */
package adsmanager.core.mediation.max

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerDimensions
import adsmanager.core.api.BannerFormat
import adsmanager.core.configuration.MaxConfig
import adsmanager.core.mediation.CreativeBlock
import adsmanager.core.mediation.CreativeBlockStage
import adsmanager.core.mediation.CreativeIncident
import adsmanager.core.mediation.CreativeObserver
import adsmanager.core.mediation.ICreativeGuard
import adsmanager.core.mediation.IWildBannerAd
import adsmanager.core.mediation.IWildBannerAdListener
import adsmanager.core.mediation.aps.ApsBidOutcome
import adsmanager.core.mediation.aps.ApsBidRunner
import adsmanager.core.mediation.aps.ApsController
import adsmanager.core.mediation.max.MaxExtensionsKt.getWildAdInfo
import adsmanager.core.mediation.max.MaxExtensionsKt.toAnalyticsParams
import adsmanager.core.mediation.max.MaxExtensionsKt.wildCreativeSize
import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRequestListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import java.util.concurrent.atomic.AtomicBoolean

/**
 * MAX (AppLovin) implementation of the wild contract's banner.
 *
 * Adaptive sizing uses [MaxAdViewConfiguration.AdaptiveType.ANCHORED]: the loaded
 * creative's size is taken from [onAdLoaded] and used for the adaptive content height
 * and width.
 */
@Suppress("LongParameterList")
internal class MaxBannerAdapter(
    override val adUnitId: String,
    private val activity: Activity,
    private val format: BannerFormat? = null,
    private val adaptiveBanner: Boolean = false,
    private val apsController: ApsController? = null,
    config: MaxConfig? = null,
    private val creativeGuard: ICreativeGuard? = null,
) : IWildBannerAd, MaxAdViewAdListener, MaxAdRevenueListener, MaxAdRequestListener {

    // Whether impression events carry the banner's viewability flags.
    private val viewabilityTrackingEnabled = config?.bannerViewabilityTrackingEnabled ?: false

    /** See [MaxConfig.bannerDisableAutoRetries]. */
    private val disableAutoRetries = config?.bannerDisableAutoRetries ?: false
    /**
     * Null means no ad_refresh_seconds extra parameter is written to new views.
     */
    private val refreshSeconds = config?.bannerRefreshSeconds
    /**
     * Its recover-paused-refresh flag defaults to true when no config is given.
     */
    private val refreshGuard = MaxBannerRefreshGuard(
        config?.bannerRecoverPausedRefresh ?: true,
    )

    /** Non-null only when the block is present, enabled AND the clamped hold > 0. */
    private val smoothingHoldMs: Int? = config
        ?.takeIf { it.bannerSmoothingEnabled == true }
        ?.let { BannerRefreshSmoothing.Companion.clampHoldMs(it.bannerSmoothingDurationMs) }
        ?.takeIf { it > 0 }

    /**
     * Every forward uses a safe call, so MAX events that arrive while no listener is set are
     * dropped.
     */
    private var listener: IWildBannerAdListener? = null
    /**
     * The most recent loaded MaxAd, returned by displayedAd; destroy clears it.
     */
    private var loadedAd: MaxAd? = null
    /**
     * Written from the APS pre-bid callback and handed out once by getLastApsBidOutcome.
     */
    private var lastApsBidOutcome: ApsBidOutcome? = null
    /**
     * True from startAutoRefresh until stopAutoRefresh or destroy; onLoadSettled passes it to the
     * guard, and onBannerAttached uses it to avoid a second start.
     */
    private val autoRefreshActive = AtomicBoolean(false)
    /**
     * Holds the bid-ceiling extra parameter state; destroy resets it so the new view starts
     * without a ceiling.
     */
    private val bidCeilingParameter = MaxBidCeilingParameter()

    // The view currently registered with the creative guard.
    @Volatile
    private var watchedView: MaxAdView? = null

    /** Forwards the guard's two block stages to the listener with typed stage + incident. */
    private val creativeObserver = object : CreativeObserver {
        // Analysis verdicts are ignored; only blocks reach the listener.
        override fun onAnalyzed(verdict: String) = Unit

        // Example: an incident with creativeId "c1" while loadedCreativeId is "c1" is DISPLAY. The
        // non-empty check keeps a null incident id from matching a null loadedCreativeId, so with
        // no load since the last request that case is LOAD.
        override fun onBlocked(incident: CreativeIncident) {
            // DISPLAY when the blocked creative is the loaded one, or an ad has loaded
            // since the last request; LOAD otherwise.
            val stage = if ((!incident.creativeId.isNullOrEmpty() &&
                    incident.creativeId == loadedCreativeId) ||
                loadedSinceLastRequest
            ) {
                CreativeBlockStage.DISPLAY
            } else {
                CreativeBlockStage.LOAD
            }
            listener?.onCreativeBlocked(CreativeBlock(stage = stage, incident = incident))
        }
    }

    /** The format resolved for the current view — refreshed by [createBannerAd]. */
    @Volatile
    private var bannerFormat: MaxAdFormat = resolveBannerFormat()

    /**
     * Replaced only by destroy; load captures it in a local so an APS callback can tell by
     * identity whether the view changed.
     */
    @Volatile
    private var bannerAd: MaxAdView = createBannerAd()

    /** ANCHORED height of the active format: the loaded creative's dp once known,
     *  else the format's adaptive height from [bannerFormat]. */
    private fun adaptiveHeightDp(): Int =
        resolveAdaptiveHeightDp(loadedCreativeHeightDp, bannerFormat.getAdaptiveSize(activity).height)

    /** Height of the creative loaded by the most recent adaptive request (onAdLoaded). */
    @Volatile
    private var loadedCreativeHeightDp: Int? = null

    /** Width of the creative loaded by the most recent adaptive request (onAdLoaded). */
    @Volatile
    private var loadedCreativeWidthDp: Int? = null

    // Size of the delivered creative, updated on load and on impression.
    @Volatile
    override var creativeSize: BannerDimensions? = null
        private set

    /** Creative id of the creative loaded by the most recent request (guard correlation). */
    @Volatile
    private var loadedCreativeId: String? = null

    /** True from `onAdLoaded` until the next request starts — a block arriving during
     *  this window is reported at the DISPLAY stage. */
    @Volatile
    private var loadedSinceLastRequest = false

    /**
     * Marks the load as started with the refresh guard, then registers the view with the creative
     * guard before its first request, so blocks from that request are observed.
     */
    override fun load() {
        refreshGuard.onLoadStarted()
        val targetView = bannerAd
        watchBeforeFirstLoad(targetView)
        val isTablet = AppLovinSdkUtils.isTablet(activity)
        val controller = apsController
        if (controller == null) {
            targetView.loadAd()
        } else {
            // The pre-bid result is delivered on the main thread; the callback records the outcome
            // even when the load is then skipped.
            controller.preBid(AdType.BANNER, isTablet, ApsBidRunner.deliverOnMainThread()) { bid, outcome ->
                lastApsBidOutcome = outcome
                // Skip the load if the view was replaced while the bid was in flight.
                if (targetView !== bannerAd) return@preBid
                // Bid entries become local extra parameters on the captured view, so they travel
                // with this loadAd request only on that view.
                MaxApsAttach.INSTANCE.apply(bid) { key: String, value: Any ->
                    targetView.setLocalExtraParameter(key, value)
                }
                targetView.loadAd()
            }
        }
    }

    /**
     * Reported as banner_adaptive by layoutAnalyticsParams.
     */
    private fun adaptiveTypeValue(): String = if (adaptiveBanner) "anchored" else "off"

    /**
     * Example: an adaptive height of 50 dp on a density-2 screen gives 100 px.
     */
    private fun anchoredHeightPx(): Int =
        AppLovinSdkUtils.dpToPx(activity, adaptiveHeightDp())

    /**
     * The guard decides from the outcome and whether the host wants refresh on. NONE changes
     * nothing; any other action restarts the view's refresh. RESUME_AND_LOAD also issues a new
     * load(), which goes back through the guard's onLoadStarted.
     */
    private fun onLoadSettled(success: Boolean) {
        val action = refreshGuard.onLoadSettled(success, autoRefreshActive.get())
        if (action != MaxBannerRefreshGuard.SettleAction.NONE) {
            bannerAd.startAutoRefresh()
            if (action == MaxBannerRefreshGuard.SettleAction.RESUME_AND_LOAD) {
                load()
            }
        }
    }

    /**
     * Resolves the active MAX format from the contract [format]. `null` infers it from
     * the device (LEADER on tablets, BANNER on phones).
     */
    private fun resolveBannerFormat(): MaxAdFormat = when (format) {
        BannerFormat.LEADER -> MaxAdFormat.LEADER
        BannerFormat.BANNER -> MaxAdFormat.BANNER
        // Checked on each createBannerAd call, so a view rebuilt by destroy uses the device type
        // as it is then.
        null -> if (AppLovinSdkUtils.isTablet(activity)) MaxAdFormat.LEADER else MaxAdFormat.BANNER
    }

    /**
     * Registers the given view with the creative guard, once per view.
     */
    private fun watchBeforeFirstLoad(targetView: MaxAdView) {
        // Without a guard no registration or later unwatch happens.
        val guard = creativeGuard ?: return
        // The identity check keeps repeated loads on the same view from registering it twice; a
        // view created by destroy is registered on its next load.
        if (watchedView === targetView) return
        watchedView = targetView
        guard.watchBanner(targetView, adUnitId, this, creativeObserver)
    }

    private fun fixedHeightPx(maxFormat: MaxAdFormat): Int =
        AppLovinSdkUtils.dpToPx(activity, maxFormat.size.height)

    /**
     * Builds a fresh view, records its format and clears the loaded creative sizes. Until the new
     * view loads, adaptive height falls back to the format's adaptive height.
     */
    private fun createBannerAd(): MaxAdView {
        val resolvedFormat = resolveBannerFormat()
        bannerFormat = resolvedFormat
        loadedCreativeHeightDp = null
        loadedCreativeWidthDp = null
        val adView = if (adaptiveBanner) {
            // Applies any width set earlier by setAdaptiveContentWidthDp, so views rebuilt by
            // destroy keep the host's width.
            val adaptiveConfig = MaxAdViewConfiguration.builder()
                .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
                .apply { adaptiveWidthDp?.let { setAdaptiveWidth(it) } }
                .build()
            // The smoothing view is used only when smoothingHoldMs is non-null, meaning smoothing
            // is enabled and the clamped hold is positive.
            smoothingHoldMs?.let { SmoothingMaxAdView(adUnitId, resolvedFormat, adaptiveConfig, it) }
                ?: MaxAdView(adUnitId, resolvedFormat, adaptiveConfig)
        } else {
            smoothingHoldMs?.let { SmoothingMaxAdView(adUnitId, resolvedFormat, activity, it) }
                ?: MaxAdView(adUnitId, resolvedFormat, activity)
        }
        adView.placement = BANNER_PLACEMENT
        // adaptiveContentHeightPx is non-null whenever adaptiveBanner is true. With the sizes just
        // cleared, it yields the format's adaptive height in px.
        val initialHeight = if (adaptiveBanner) {
            adaptiveContentHeightPx() ?: fixedHeightPx(resolvedFormat)
        } else {
            fixedHeightPx(resolvedFormat)
        }
        // Full parent width; height is fixed in px at creation.
        adView.layoutParams =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, initialHeight)
        adView.setBackgroundColor(Color.TRANSPARENT)
        // The adapter itself receives the view's ad, revenue and request callbacks.
        adView.setListener(this)
        adView.setRevenueListener(this)
        adView.setRequestListener(this)
        // Cadence parameters are applied before auto-refresh is stopped.
        viewExtraParameters(disableAutoRetries, refreshSeconds).forEach { (key, value) ->
            adView.setExtraParameter(key, value)
        }
        // Every new view starts paused; refresh begins only through startAutoRefresh, normally
        // from onBannerAttached.
        adView.stopAutoRefresh()
        return adView
    }

    override fun displayedAd(): Any? = loadedAd

    /**
     * Sets the flag, re-issues a load if the guard reports one lost while paused, then resumes the
     * view's own refresh.
     */
    override fun startAutoRefresh() {
        autoRefreshActive.set(true)
        // Re-issue a load that the refresh guard reports as lost while paused.
        if (refreshGuard.shouldLoadOnResume()) {
            load()
        }
        bannerAd.startAutoRefresh()
    }

    /**
     * Stops auto-refresh and records the pause with the refresh guard.
     */
    override fun stopAutoRefresh() {
        // Clears the flag and records the pause with the guard before stopping the view, so a load
        // settling afterwards is judged as paused.
        autoRefreshActive.set(false)
        refreshGuard.onPause()
        bannerAd.stopAutoRefresh()
    }

    override fun setBidCeiling(bidCeiling: Double?) {
        // The pusher supplies the key and a possibly null value, which is written onto the current
        // view.
        bidCeilingParameter.push(bidCeiling) { key: String, value: String? ->
            bannerAd.setExtraParameter(key, value)
        }
    }

    override fun setListener(listener: IWildBannerAdListener) {
        this.listener = listener
    }

    override fun removeListener() {
        this.listener = null
    }

    /**
     * A second call without a new bid returns null.
     */
    override fun getLastApsBidOutcome(): ApsBidOutcome? {
        // Handed out once: reading clears it.
        val outcome = lastApsBidOutcome
        lastApsBidOutcome = null
        return outcome
    }

    /**
     * After destroy this returns a different view object, so hosts must re-read it.
     */
    override val view: ViewGroup
        get() = bannerAd

    /**
     * Skips when refresh is already active, so repeated attaches do not trigger extra loads
     * through startAutoRefresh.
     */
    override fun onBannerAttached() {
        if (!autoRefreshActive.get()) {
            startAutoRefresh()
        }
    }

    override fun onBannerDetached() {
        stopAutoRefresh()
    }

    /**
     * Opens a new request window: blocks from here until onAdLoaded are LOAD unless their creative
     * id matches loadedCreativeId.
     */
    override fun onAdRequestStarted(adUnitId: String) {
        loadedSinceLastRequest = false
    }

    /**
     * Updates creative id and size first, so a block or size query made during the listener
     * callback sees the new creative.
     */
    override fun onAdLoaded(maxAd: MaxAd) {
        loadedSinceLastRequest = true
        loadedCreativeId = maxAd.creativeId
        creativeSize = wildCreativeSize(maxAd, activity)
        if (adaptiveBanner) {
            // Missing or non-positive dimensions leave the earlier values, or null on a fresh
            // view, so height falls back to the format.
            maxAd.size?.let { size ->
                if (size.height > 0) loadedCreativeHeightDp = size.height
                if (size.width > 0) loadedCreativeWidthDp = size.width
            }
        }
        // The guard is settled before loadedAd and the listener are updated.
        onLoadSettled(success = true)
        loadedAd = maxAd
        listener?.onAdLoaded(getWildAdInfo(maxAd, AdType.BANNER))
    }

    /**
     * Each impression refreshes creativeSize, since an auto-refresh can deliver a creative of a
     * different size.
     */
    override fun onAdRevenuePaid(ad: MaxAd) {
        creativeSize = wildCreativeSize(ad, activity)
        var adInfo = getWildAdInfo(ad, AdType.BANNER)
        if (viewabilityTrackingEnabled) {
            // The viewability flags ride in this impression's internal params.
            val viewabilityFlags = AppLovinViewabilityProbe.INSTANCE.readBannerViewabilityFlags(bannerAd)
            // Map plus replaces any existing viewability_flags entry rather than adding a
            // duplicate.
            adInfo = adInfo.copy(
                internalParams = adInfo.internalParams +
                    ("viewability_flags" to viewabilityFlags.toString()),
            )
        }
        // A paid revenue event is what the listener receives as the display; MAX's onAdDisplayed
        // is a no-op.
        listener?.onAdDisplayed(adInfo, false)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        // Failures settle the guard as well, so a refresh lost while paused can be recovered after
        // a failed load.
        onLoadSettled(success = false)
        listener?.onAdLoadFailed(AdError.FailedToLoad(error.message, toAnalyticsParams(error.waterfall), null))
    }

    override fun onAdClicked(ad: MaxAd) {
        listener?.onAdClicked(getWildAdInfo(ad, AdType.BANNER))
    }

    override fun onAdDisplayed(ad: MaxAd) = Unit

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        listener?.onAdDisplayFailed(
            AdError.AdPresentationFailed(error.message),
            getWildAdInfo(ad, AdType.BANNER),
        )
    }

    override fun onAdHidden(ad: MaxAd) = Unit

    override fun onAdExpanded(ad: MaxAd) = Unit

    override fun onAdCollapsed(ad: MaxAd) = Unit

    // ── WildAdapter addendum ──────────────────────────────────────────────────────

    /** Host-requested container width for adaptive requests; non-positive values are ignored. */
    @Volatile
    private var adaptiveWidthDp: Int? = null

    /**
     * Ignored for non-adaptive banners or non-positive widths. Otherwise it is kept for future
     * views and set on the current view for its next request.
     */
    override fun setAdaptiveContentWidthDp(widthDp: Int) {
        if (!adaptiveBanner) return
        if (widthDp > 0) {
            adaptiveWidthDp = widthDp
            bannerAd.setLocalExtraParameter(ADAPTIVE_WIDTH_KEY, widthDp)
        }
    }

    override val isAdaptive: Boolean
        get() = adaptiveBanner

    override fun adaptiveContentHeightPx(): Int? =
        if (adaptiveBanner) anchoredHeightPx() else null

    /**
     * Null until an adaptive load reports a positive width; destroy clears it again.
     */
    override fun adaptiveContentWidthPx(): Int? {
        if (!adaptiveBanner) return null
        return loadedCreativeWidthDp?.let { AppLovinSdkUtils.dpToPx(activity, it) }
    }

    /**
     * Only a non-adaptive LEADER has a fixed slot. For example, a format width of 728 dp at
     * density 2 is converted by BannerDimensions.ofDp.
     */
    override val fixedSlotSize: BannerDimensions?
        get() {
            val format = bannerFormat
            return if (adaptiveBanner || format != MaxAdFormat.LEADER) {
                null
            } else {
                BannerDimensions.ofDp(
                    width = format.size.width.toDouble(),
                    height = format.size.height.toDouble(),
                    density = activity.resources.displayMetrics.density,
                )
            }
        }

    override val formatSlotWidthDp: Double
        get() = bannerFormat.size.width.toDouble()

    override val formatSlotHeightDp: Double
        get() = bannerFormat.size.height.toDouble()

    /**
     * Any format other than LEADER is reported as BANNER.
     */
    override val bannerFormatName: String
        get() = if (bannerFormat == MaxAdFormat.LEADER) "LEADER" else "BANNER"

    override val isAutoRefreshActive: Boolean
        get() = autoRefreshActive.get()

    // Adaptive serving type reported with this slot's events: "anchored" or "off".
    override fun layoutAnalyticsParams(): Map<String, String> =
        mapOf("banner_adaptive" to adaptiveTypeValue())

    // Tears down the current view and replaces it with a fresh one.
    override fun destroy() {
        // Unwatches only when the guard is watching the current view; a view that was never loaded
        // was never registered.
        if (watchedView === bannerAd) {
            creativeGuard?.unwatch(AdType.BANNER, bannerAd)
            watchedView = null
        }
        loadedAd = null
        (bannerAd as? SmoothingMaxAdView)?.markDestroying()
        // The smoothing view is marked as destroying before destroy is called on it.
        bannerAd.destroy()
        autoRefreshActive.set(false)
        refreshGuard.reset()
        bidCeilingParameter.reset()
        // The replacement is paused and unwatched; the listener set by setListener stays attached.
        bannerAd = createBannerAd()
    }

    companion object {
        // Placement name set on every banner view.
        const val BANNER_PLACEMENT = "global-banner"

        /**
         * Local extra parameter carrying the adaptive banner width.
         */
        const val ADAPTIVE_WIDTH_KEY = "adaptive_banner_width"

        /**
         * Extra parameters applied to every banner view: `allow_pause_auto_refresh_immediately`
         * always, `disable_auto_retries` when [disableAutoRetries] is set, and
         * `ad_refresh_seconds` when [refreshSeconds] is given.
         */
        internal fun viewExtraParameters(
            disableAutoRetries: Boolean,
            refreshSeconds: Int? = null,
        ): Map<String, String> = buildMap {
            // Always present on every view; the other two keys depend on config.
            put("allow_pause_auto_refresh_immediately", "true")
            if (disableAutoRetries) put("disable_auto_retries", "true")
            // Example: refreshSeconds 30 is written as "30"; null adds no key.
            refreshSeconds?.let { put("ad_refresh_seconds", it.toString()) }
        }

        /** The delivered creative's dp when known, else the fallback dp. */
        internal fun resolveAdaptiveHeightDp(
            creativeDp: Int?,
            actualViewDp: Int,
        ): Int = creativeDp ?: actualViewDp
    }
}
