package adsmanager.core.mediation

import adsmanager.core.adquality.IAdQualityMonitor
import adsmanager.core.adquality.NoOpAdQualityMonitor
import adsmanager.core.analytics.BannerViewOpportunity
import adsmanager.core.analytics.IAnalyticsReporter
import adsmanager.core.analytics.SessionViewStats
import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.api.BannerAdSize
import adsmanager.core.api.BannerAutoPosition
import adsmanager.core.api.BannerDimensions
import adsmanager.core.api.BannerOffset
import adsmanager.core.api.BannerPosition
import adsmanager.core.api.BannerPositions
import adsmanager.core.api.IAdsDelegate
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.MediationId
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.debug.DebugConsoleScreen
import adsmanager.core.internal.IBidCeilingCalculator
import adsmanager.core.internal.IMemoryMonitor
import adsmanager.core.utils.BannerPositioner
import adsmanager.core.utils.WildLogger

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.ceil
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tennis.ads.LayoutBox

/**
 * Acts as the ad's load and display listener, as a receiver for configuration broadcasts that
 * re-lays the banner out after rotation, and as an activity lifecycle callback that moves the
 * banner to a live activity. When a hostContainer is given, the banner is hosted: it goes inside
 * that container, is never shown automatically, and onHostDestroyed decides what happens to it
 * when its activity goes away.
 */
@Suppress("LongParameterList", "TooManyFunctions")
internal class BannerController(
    private val ad: IWildBannerAd,
    private val analytics: IAnalyticsReporter,
    private var adsConfig: WildAdsConfig,
    hostActivity: Activity,
    private val memoryMonitor: IMemoryMonitor,
    private val bidCeilingCalculator: IBidCeilingCalculator,
    private val mediationId: MediationId,
    gamePositions: BannerPositions?,
    private var adsDelegate: IAdsDelegate?,
    private val bannerGate: () -> AdError?,
    private val currentActivityProvider: () -> Activity? = { null },
    private val isFullScreenAdShowing: () -> Boolean = { false },
    private val deviceSdkInt: Int = Build.VERSION.SDK_INT,
    val scope: CoroutineScope,
    private val placementId: String = GLOBAL_BANNER_PLACEMENT,
    hostContainer: ViewGroup? = null,
    private val hostedHeightDp: Double? = null,
    private val onHostDestroyed: (BannerController) -> Unit = {},
    private val adQuality: IAdQualityMonitor = NoOpAdQualityMonitor.INSTANCE,
) : BroadcastReceiver(),
    IWildBannerAdListener,
    Application.ActivityLifecycleCallbacks {
    // Used for memory-limit checks, bid-ceiling calculation and the ad type in analytics events.
    val adType = AdType.BANNER

    val adUnitId: String
        get() = ad.adUnitId

    /**
     * The activity the banner is currently laid out on. It follows the live
     * activity as activities finish and new ones appear.
     */
    @Volatile private var hostActivity: Activity = hostActivity
    // The per-placement slice of adsConfig. onConfigurationChanged resolves it again, and every
    // gap, delay, height and position setting is read through it.
    private var bannerConfig = adsConfig.getSpecificBannerConfig(placementId)
    // Non-null for a hosted banner. showHosted can replace the container, and applyLayout attaches
    // the view to whichever container is current.
    @Volatile private var hostContainer: ViewGroup? = hostContainer
    // Fixed at construction from the constructor argument. Later changes to hostContainer do not
    // change it.
    private val isHosted = hostContainer != null

    /**
     * The game's arrangement. A game changes it through [showBanner] at
     * runtime, so it is read fresh on every layout rather than captured once.
     */
    @Volatile private var gamePositions = gamePositions

    /** True while the host activity is gone and a new one has not yet appeared. */
    private var awaitingHost = false

    // Replaced by createBannerViewOpportunity at each session start. Every banner analytics event
    // carries the opportunity that is current at the time.
    private var opportunity = BannerViewOpportunity(placementId)

    internal val currentOpportunity: BannerViewOpportunity
        get() = opportunity

    /**
     * True when a creative is loaded and can therefore act as a click
     * target. Cleared before [destroyBanner] tears the creative down on the
     * UI thread.
     */
    @Volatile private var hasLoadedCreative = false

    /** Load state shared between the UI thread and the cache coroutine. */
    @Volatile internal var isBannerLoaded = false

    // Set on load, display and paid impression, and cleared when the memory limit unloads the
    // creative. currentBannerSize reports a zero creative while it is null.
    @Volatile internal var lastAdInfo: WildAdInfo? = null
    // Wall-clock time of the last reported impression. It is reset to null with each new
    // opportunity, so the first impression of a session reports no interval.
    private var lastImpressionTimestamp: Long? = null

    // destroyBanner sets it to end the cache loop and startCacheWithBackoff clears it. adoptHost
    // skips the layout while it is set.
    @JvmField val isStopped = AtomicBoolean(false)
    internal val isCaching = AtomicBoolean(false)

    /** Set once auto-caching has been requested. */
    @JvmField val cacheRequested = AtomicBoolean(false)
    // The backoff doubles from this base with each retry and is capped at maxDelayMs. Retry 1
    // waits 2000 ms, retry 4 waits 16000 ms, and retry 5 and later wait 32000 ms.
    private val baseDelayMs = 1000L
    private val maxDelayMs = 32000L

    /**
     * Whether the banner is currently presented. [showBanner] and
     * [hideBanner] flip it; later orientation, size or inset changes
     * re-lay the banner out only while it is set.
     */
    internal var isBannerVisible = AtomicBoolean(false)

    /**
     * Raised on every show and hide so a delayed display still pending
     * when the banner is hidden does not appear on its own afterward.
     */
    @JvmField val showGeneration = AtomicInteger(0)

    /**
     * True once the banner session has started, whether or not the
     * banner is on screen. Guards against opening the opportunity twice.
     */
    private val sessionStarted = AtomicBoolean(false)
    // Counts consecutive memory-limit skips. It is reset to zero once a load is issued, and a
    // nonzero value makes the next cacheWithBackoff wait before its first check.
    internal var retryCount = 0
    // Decides whether announceBannerSize reports a first show or a resize. Hide and destroy reset
    // it, so the next show is reported as a first show again.
    internal val hasNotifiedBannerShown = AtomicBoolean(false)
    // The last size sent to the delegate. It is read and written under synchronized(this),
    // together with hasNotifiedBannerShown.
    private var reportedSize: BannerAdSize? = null

    // The insets the banner keeps clear of, derived from the insets the window dispatched. A
    // change re-lays out a visible banner.
    @Volatile private var systemInsets: Insets = Insets.NONE
    // SDK level used by the inset helpers, kept apart from deviceSdkInt, which only gates the
    // cutout logic.
    internal var platformSdkInt = Build.VERSION.SDK_INT

    /** Main thread. */
    fun onConfigurationChanged(adsConfig: WildAdsConfig) {
        // The whole config is replaced and the placement slice resolved first, because every later
        // step here reads bannerConfig.
        this.adsConfig = adsConfig
        bannerConfig = adsConfig.getSpecificBannerConfig(placementId)
        // Reports a corner cap from the new config that will be ignored.
        warnIfCornerCapIgnored()
        // The ECPM cap is configuration too — push the updated value to the
        // mediation before any refresh reloads a creative under the old one.
        pushBidCeiling()
        // A disabled placement is only hidden. Its layout, its adaptive width and its session are
        // left as they were.
        if (!isPlacementEnabled()) {
            hideBanner()
            return
        }
        // An idle automatic banner starts a fresh session when the gate allows it.
        if (getAutomaticDisplay() && !isBannerVisible.get() && bannerGate() == null) {
            // beginBannerSession sets the visibility itself, so this path returns without the
            // re-layout below.
            beginBannerSession()
            return
        }
        // Only a visible banner is re-laid out here. A hidden one picks up the new config at its
        // next show.
        if (isBannerVisible.get()) {
            updateLayout()
            // A live adaptive banner learns its new width only when told, so
            // relay it under the new config; skip the reload if unchanged.
            if (pushAdaptiveWidth() && isBannerLoaded) loadWithBidCeiling()
        }
    }

    private fun beginBannerSession() {
        // Only the first call opens an opportunity. A repeat call for a hidden automatic banner
        // goes through the show delay and reuses the opportunity that is already open.
        if (!sessionStarted.compareAndSet(false, true)) {
            if (getAutomaticDisplay() && !isBannerVisible.get()) presentAfterShowDelay()
            return
        }
        // Analytics sees the opportunity start before any cache or display event for it.
        opportunity = createBannerViewOpportunity()
        // Automatic display presents the banner through the show delay, which lays the view out.
        if (getAutomaticDisplay()) presentAfterShowDelay()
        // With auto-caching on, the loop starts whether or not the banner is visible.
        if (adsConfig.effectiveCacheConfig().autoCacheBanner) startCacheWithBackoff()
    }

    fun attachBannerReportingAutoRefresh() {
        // The refresh state is compared before and after onBannerAttached, so a start is reported
        // only when attaching actually switched refresh on. Repeated attaches do not produce
        // duplicate events.
        val wasActive = ad.isAutoRefreshActive
        ad.onBannerAttached()
        if (!wasActive && ad.isAutoRefreshActive) {
            analytics.bannerStartAutoRefresh(opportunity)
        }
    }

    /**
     * When the memory limit for banners is reached while auto refresh runs,
     * unloads and destroys the creative on the UI thread, then retries
     * caching with backoff.
     */
    private fun checkMemoryLimit() {
        // Returns unless the banner memory limit is reached and refresh is also running, so a load
        // outcome with refresh stopped triggers no unload and no retry loop.
        if (!memoryMonitor.isMemoryLimitShowForAdTypeReached(adType) || !ad.isAutoRefreshActive) return
        // Load state is cleared on the calling thread at once, so cacheWithBackoff and
        // presentBanner see no creative even before the UI-thread teardown has run.
        isBannerLoaded = false
        lastAdInfo = null
        hasLoadedCreative = false
        // Removing the view and destroying the creative need the UI thread, so both are queued on
        // the current host activity.
        hostActivity.runOnUiThread {
            val bannerView = ad.view
            stopWatchingWindowFocus()
            // Take the view out of the hierarchy before tearing the creative down.
            (bannerView.parent as? ViewGroup)?.removeView(bannerView)
            // The parent listener is dropped together with the view, so the next layout registers
            // it again on whatever parent the view gets.
            layoutBoxHost?.removeOnLayoutChangeListener(bannerLayoutChangeListener)
            layoutBoxHost = null
            adQuality.recordAdClosed(ad.adUnitId, bannerView)
            ad.destroy()
        }
        analytics.bannerPauseAutoRefresh(opportunity)
        // The loop starts with the current retryCount and keeps waiting while the limit stays
        // reached.
        startCacheWithBackoff()
    }

    override fun onAdLoadFailed(error: AdError) {
        // The failure event carries the ceiling requested for this load and the calculator's
        // parameters for the ad unit.
        analytics.bannerCacheFail(opportunity, error, ad.getLastApsBidOutcome(), requestedBidCeiling, bidCeilingCalculator.getParams(ad.adUnitId))
        adsDelegate?.bannerAdFailedToLoad(error, opportunity.placementName)
        // A failure while under memory pressure with refresh running also unloads and schedules a
        // retry.
        checkMemoryLimit()
    }

    @Suppress("CyclomaticComplexMethod")
    override fun onAdLoaded(info: WildAdInfo) {
        lastAdInfo = info
        ImpressionSessionTracker.recordBannerLoaded()
        // The requested ceiling becomes the loaded one. Later display and paid events are then
        // tagged with the ceiling this creative was loaded under, even after a newer ceiling has
        // been pushed.
        loadedBidCeiling = requestedBidCeiling
        info.bidCeiling = loadedBidCeiling
        // Feeds the loaded ecpm back to the calculator before the next ceiling is computed.
        bidCeilingCalculator.recordCeilingEcpmCached(adType, info.ecpm)
        // Update the bid ceiling for next refresh cycle. Does not affect this loaded banner.
        pushBidCeiling()

        hasLoadedCreative = true
        isBannerLoaded = true
        // The flag is read when the UI-thread task runs, so a destroy that has already cleared it
        // leaves the view unclickable.
        hostActivity.runOnUiThread {
            ad.view.isClickable = hasLoadedCreative
        }

        // Layout parameters are taken at report time and include the slot width last pushed for
        // adaptive banners.
        analytics.bannerCacheSuccess(opportunity, info, ad.getLastApsBidOutcome(), bannerLayoutAnalyticsParams(), bidCeilingCalculator.getParams(ad.adUnitId))
        adQuality.monitorBanner(info, opportunity, ad.view, ad.displayedAd())
        adsDelegate?.bannerAdLoaded(info, opportunity.placementName, loadedBannerSize())

        // Runs after the load has been reported, so a creative loaded under memory pressure is
        // reported first and unloaded afterwards.
        checkMemoryLimit()
        // An adaptive banner on screen is re-laid out to its new size.
        if (ad.isAdaptive && isBannerVisible.get()) updateLayout()
    }

    override fun onAdClicked(info: WildAdInfo) {
        analytics.bannerViewClick(opportunity, info)
    }

    override fun onAdDisplayed(
        info: WildAdInfo,
        firstImpression: Boolean,
    ) {
        lastAdInfo = info
        info.bidCeiling = loadedBidCeiling
        // The first impression is reported only as a display. Later impressions feed the paid ecpm
        // to the ceiling calculator and go through reportImpression.
        if (firstImpression) {
            analytics.bannerViewDisplay(opportunity, info, bannerLayoutAnalyticsParams())
        } else {
            bidCeilingCalculator.recordLatestECPMPaid(adType, info.ecpm)
            reportImpression(info)
        }
        // Report the creative and slot dimensions: once when first shown, then
        // again whenever they change (see [announceBannerSize]).
        announceBannerSize(info)
        adsDelegate?.adImpression(info, opportunity.placementName)
    }

    override fun onAdImpressionPaid(info: WildAdInfo) {
        lastAdInfo = info
        // Tags the info with the loaded ceiling, not the one most recently requested, before
        // reporting it.
        info.bidCeiling = loadedBidCeiling
        reportImpression(info)
    }

    private fun reportImpression(info: WildAdInfo) {
        // The interval in ms since the previous impression, or null for the first one of the
        // opportunity. For example, impressions at 10000 and 40000 report 30000.
        val sinceLastImpressionMs = lastImpressionTimestamp?.let { System.currentTimeMillis() - it }
        val type = AdType.BANNER
        // The view is counted before the stats are captured, so the captured stats include this
        // impression.
        ImpressionSessionTracker.countSessionView(type)
        val stats = SessionViewStats.capture(type)
        ImpressionSessionTracker.recordBannerImpression()
        ImpressionSessionTracker.recordBannerRevenue(info.revenue)
        analytics.bannerViewStart(opportunity, info, sinceLastImpressionMs, stats, bannerLayoutAnalyticsParams())
        // Stamped after the event, so the next impression measures its interval from this one.
        lastImpressionTimestamp = System.currentTimeMillis()
    }

    /** Reports a blocked creative with the matching ad info when there is one. */
    override fun onCreativeBlocked(block: CreativeBlock) {
        // Only a display-stage block can be matched to the creative on screen.
        val incidentCreativeId = block.incident.creativeId
        // A null or empty creative id in the incident matches whatever is loaded. A different id,
        // or any stage other than display, sends null info.
        val blockedInfo =
            lastAdInfo?.takeIf { info ->
                block.stage == CreativeBlockStage.DISPLAY &&
                    (incidentCreativeId.isNullOrEmpty() || incidentCreativeId == info.creativeId)
            }
        analytics.creativeBlocked(
            block,
            mediationId,
            adType,
            ad.adUnitId,
            blockedInfo,
        )
        // Logged for every block, whether or not it matched the creative on screen.
        WildLogger.log("[Banner] blocked by appharbr stage=" + block.stage, LogLevel.INFO)
    }

    override fun onReceive(
        context: Context?,
        intent: Intent?,
    ) {
        // The intent is never inspected, so every broadcast the receiver gets is handled as a
        // possible orientation change.
        val bannerView = ad.view
        // Skip a banner that is not currently in any view (e.g. before its first showBanner attaches it).
        if (bannerView.parent == null || !isBannerVisible.get()) return

        // The work is posted to the view's queue, so it runs on the UI thread after the broadcast
        // returns.
        bannerView.post {
            // Recheck after the layout turn: the banner may have been
            // detached or hidden in the meantime.
            if (bannerView.parent == null || !isBannerVisible.get()) return@post

            // The box is measured again first, because the new orientation changes the parent's
            // size and every geometry helper reads the cached box.
            refreshLayoutBox()
            if (isHosted) configureHostedLayout(bannerView) else configureBannerLayout(bannerView)
            bannerView.requestLayout()

            // Reports a resize to the delegate only if the new geometry differs from the last size
            // reported.
            announceSizeOfLaidOutBanner()
            // The new orientation can change an adaptive banner's span, so
            // reload the creative to fill it.
            if (pushAdaptiveWidth()) loadWithBidCeiling()
        }
    }

    /** Clears the stop flag and starts the cache loop. */
    private fun startCacheWithBackoff() {
        // Clearing the flag lets a loop start again after destroyBanner.
        isStopped.set(false)
        // Only records that caching was asked for. The loop itself does not read this flag.
        cacheRequested.set(true)
        launchCacheLoop()
    }

    fun launchCacheLoop() {
        // Each call launches a new coroutine. The loop returns at once if the banner is stopped or
        // already loaded.
        scope.launch { cacheWithBackoff() }
    }

    override fun onAdDisplayFailed(
        error: AdError,
        info: WildAdInfo,
    ) {
        analytics.bannerViewFail(opportunity, error, info)
    }

    /** Standard Android lifecycle notification that has no banner behavior. */
    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
    ) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        // Only the activity the banner is on matters. Other activities finishing are ignored.
        if (activity !== hostActivity) return
        if (isHosted) {
            // The host decides the fate of every controller anchored to the
            // activity that left.
            onHostDestroyed(this)
            return
        }
        // The receiver may already be unregistered, so any failure here is swallowed.
        try {
            hostActivity.unregisterReceiver(this)
        } catch (e: Throwable) {
        }
        // A live successor that can host the banner takes it now; otherwise the
        // banner waits, detached, for the next resumed activity.
        val successor =
            when {
                // A configuration change recreates the same activity, and a full-screen ad covers
                // the game, so in neither case is the banner handed over. It waits for the next
                // resume instead.
                activity.isChangingConfigurations || isFullScreenAdShowing() -> null
                else ->
                    currentActivityProvider()?.takeIf {
                        it !== activity && canHostBanner(it)
                    }
            }
        if (successor != null) {
            adoptHost(successor)
        } else {
            // onActivityResumed checks this flag and adopts the next activity that can host the
            // banner.
            awaitingHost = true
            // Refresh is paused while the banner has no activity, and the pause is reported only
            // if refresh was running.
            if (ad.isAutoRefreshActive) {
                ad.stopAutoRefresh()
                analytics.bannerPauseAutoRefresh(opportunity)
            }
            ad.onBannerDetached()
        }
    }

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) {
        // Hosted banners never re-anchor themselves. Only a detached unhosted banner adopts a
        // resumed game activity, and not while a full-screen ad is showing.
        if (!isHosted && awaitingHost && activity !== hostActivity &&
            !isFullScreenAdShowing() && canHostBanner(activity)
        ) {
            awaitingHost = false
            adoptHost(activity)
        }
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle,
    ) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) {
        // Stopping for a configuration change, or behind a full-screen ad, keeps the banner where
        // it is.
        if (activity !== hostActivity || activity.isChangingConfigurations ||
            isFullScreenAdShowing()
        ) {
            return
        }
        // With no live successor, the banner stays on the stopped activity. Only
        // onActivityDestroyed marks it as waiting.
        val successor = currentActivityProvider()?.takeIf { it !== activity && canHostBanner(it) }
        if (successor != null) {
            try {
                hostActivity.unregisterReceiver(this)
            } catch (e: Throwable) {
            }
            adoptHost(successor)
        }
    }

    /** The controller only follows a real game surface, never an overlay. */
    private fun canHostBanner(activity: Activity): Boolean = activity !is AdUnderlayActivity && activity !is DebugConsoleScreen

    /**
     * Moves the banner to a new live [activity] and lays it out there. A
     * stopped banner is only re-anchored, not laid out.
     */
    private fun adoptHost(activity: Activity) {
        WildLogger.log("[Banner] re-anchoring the banner to the current activity", LogLevel.WARNING)
        // Every later runOnUiThread and registration uses the new activity from this point on.
        hostActivity = activity
        // Configuration broadcasts are received through an Activity, so the
        // receiver follows the banner to its new host.
        activity.registerReceiver(this, IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED))
        // A stopped banner keeps the new anchor and receiver but is not laid out again.
        if (isStopped.get()) return
        moveBannerToHost()
    }

    /** Removes the view from its old window, then lays it out on the UI thread of the current activity. */
    private fun moveBannerToHost() {
        hostActivity.runOnUiThread {
            val bannerView = ad.view
            // Focus and inset state belong to the old window, so they are dropped before the view
            // moves.
            stopWatchingWindowFocus()
            (bannerView.parent as? ViewGroup)?.removeView(bannerView)
            layoutBoxHost?.removeOnLayoutChangeListener(bannerLayoutChangeListener)
            layoutBoxHost = null
            // Clearing laidOutBox forces the next geometry read to measure the new parent instead
            // of reusing the old window's box.
            laidOutBox = null
            // A hidden banner is still laid out, but as invisible.
            applyLayout(isBannerVisible.get())
            // Refresh resumes only for a banner that is currently shown.
            if (isBannerVisible.get()) attachBannerReportingAutoRefresh()
        }
    }

    /**
     * Stops loading, then detaches and destroys the banner view.
     */
    fun destroyBanner() {
        // Raising the generation voids any delayed show still pending, since presentAfterShowDelay
        // compares generations before presenting.
        showGeneration.incrementAndGet()
        setBannerVisible(false)
        // Resetting the reported size makes a later show report bannerAdShown again rather than a
        // resize.
        resetAnnouncedSize()
        // Stop the load loop and clear loaded state immediately, before the
        // creative is torn down on the UI thread.
        isStopped.set(true)
        isBannerLoaded = false
        hasLoadedCreative = false
        // The view is detached and the creative destroyed on the UI thread, after the flags above
        // are already visible to other threads.
        hostActivity.runOnUiThread {
            val bannerView = ad.view
            stopWatchingWindowFocus()
            // Detach the view before the creative is destroyed.
            (bannerView.parent as? ViewGroup)?.removeView(bannerView)
            layoutBoxHost?.removeOnLayoutChangeListener(bannerLayoutChangeListener)
            layoutBoxHost = null

            if (ad.isAutoRefreshActive) {
                ad.stopAutoRefresh()
                analytics.bannerPauseAutoRefresh(opportunity)
            }

            // The ad-quality monitor hears of the close before the creative is destroyed.
            adQuality.recordAdClosed(ad.adUnitId, bannerView)
            ad.destroy()
        }
    }

    // Read through the opportunity's placement name from the current adsConfig on every call, so a
    // configuration change takes effect at the next full-screen ad.
    private fun pausesRefreshDuringFullScreenAds(): Boolean =
        adsConfig.getSpecificBannerConfig(opportunity.placementName).pauseAutoRefreshDuringFullScreenAds

    /**
     * Pauses auto refresh while a full-screen ad is shown, when the placement
     * is configured to.
     */
    fun onFullScreenAdDisplayed() {
        if (!pausesRefreshDuringFullScreenAds()) return
        hostActivity.runOnUiThread {
            // Checked on the UI thread, so only refresh that is actually running is stopped and
            // reported.
            if (!ad.isAutoRefreshActive) return@runOnUiThread
            ad.stopAutoRefresh()
            analytics.bannerPauseAutoRefresh(opportunity)
        }
    }

    /** Resumes auto refresh of a shown, loaded banner once the full-screen ad closes. */
    fun onFullScreenAdDismissed() {
        // Refresh resumes only for a banner that is visible and loaded, and only when the
        // placement pauses refresh at all, mirroring onFullScreenAdDisplayed.
        if (pausesRefreshDuringFullScreenAds() && isBannerVisible.get() && isBannerLoaded) {
            hostActivity.runOnUiThread { attachBannerReportingAutoRefresh() }
        }
    }

    /** Loads a banner, backing off exponentially while the memory limit is reached. */
    suspend fun cacheWithBackoff() {
        // Returns without waiting when the banner is stopped or already loaded. Setting isStopped
        // later ends the loop at its next check.
        if (isStopped.get() || isBannerLoaded) return

        if (retryCount > 0) {
            // For example, with retryCount 3 this waits min(1000 × 8, 32000) = 8000 ms. The shift
            // is capped at 30 so the multiplication stays within a Long.
            val backoffMs = minOf(baseDelayMs * (1L shl minOf(retryCount, 30)), maxDelayMs)
            delay(backoffMs)
        }
        while (true) {
            if (isStopped.get()) return
            // While the limit is reached, each pass reports a skip with the current retry count
            // and then waits a longer backoff.
            if (memoryMonitor.isMemoryLimitShowForAdTypeReached(adType)) {
                analytics.cacheSkip(
                    mediationId,
                    adType,
                    AdError.MemoryLimitReached(),
                    retryCount,
                    ad.adUnitId,
                )
                retryCount++
                if (isStopped.get() || isBannerLoaded) return
                if (retryCount > 0) {
                    val backoffMs = minOf(baseDelayMs * (1L shl minOf(retryCount, 30)), maxDelayMs)
                    delay(backoffMs)
                }
                // continue re-checks the stop flag and the memory limit after every wait.
                continue
            }

            // The load itself runs on the main thread.
            withContext(Dispatchers.Main) { loadWithBidCeiling() }
            // The backoff resets as soon as a load is issued. A later failure arrives through
            // onAdLoadFailed, not through this loop.
            retryCount = 0
            return
        }
    }

    private fun pushBidCeiling() {
        // The value is also kept in requestedBidCeiling, so onAdLoaded can move it to
        // loadedBidCeiling.
        requestedBidCeiling = bidCeilingCalculator.calculateBidCeiling(adType, ad.adUnitId)
        ad.setBidCeiling(requestedBidCeiling)
    }

    internal fun release() {
        try {
            // The receiver may already be unregistered, so any failure is swallowed.
            hostActivity.unregisterReceiver(this)
        } catch (e: Throwable) {
        }
        // Undoes the lifecycle registration made in init, on the application of the current host
        // activity.
        hostActivity.application.unregisterActivityLifecycleCallbacks(this)
    }

    /**
     * Hides the view and pauses auto refresh.
     */
    fun hideBanner() {
        // Raising the generation voids a delayed show that is still pending.
        showGeneration.incrementAndGet()
        setBannerVisible(false)
        resetAnnouncedSize()
        // The view stays attached, so the hide must undo its visibility itself.
        hostActivity.runOnUiThread {
            if (ad.isAutoRefreshActive) {
                ad.stopAutoRefresh()
                analytics.bannerPauseAutoRefresh(opportunity)
            }
            // Tells the ad the banner is no longer attached, even though the view stays in its
            // parent.
            ad.onBannerDetached()
            // INVISIBLE keeps the view in its parent and its place in the layout, so a later
            // applyLayout only has to make it visible again.
            ad.view.visibility = View.INVISIBLE
        }
    }

    fun updateLayout() =
        hostActivity.runOnUiThread {
            // Always lays out as visible. Every caller in this class checks isBannerVisible before
            // calling.
            applyLayout(true)
            // A changed layout can change the adaptive span, so relay it and
            // reload a loaded banner.
            if (pushAdaptiveWidth() && isBannerLoaded) loadWithBidCeiling()
        }

    /** Positions the banner on the live game surface. */
    fun showBanner(gamePositions: BannerPositions) {
        // Stored before presenting, so the layout reads the new arrangement.
        this.gamePositions = gamePositions
        // A show opens a session only when none is open. Repeated shows reuse the current
        // opportunity.
        if (sessionStarted.compareAndSet(false, true)) opportunity = createBannerViewOpportunity()
        presentAfterShowDelay()
    }

    /**
     * Convenience that arranges one edge for both orientations.
     */
    fun showBanner(gamePosition: BannerAutoPosition) = showBanner(BannerPositions.all(gamePosition))

    /**
     * Shows the banner inside [container], moving the configuration receiver
     * to [hostActivity] when it differs from the current one.
     */
    fun showHosted(
        container: ViewGroup,
        hostActivity: Activity = this.hostActivity,
    ) {
        // The container is replaced even when the activity is unchanged. The view moves into it at
        // the next applyLayout, through attachToHost.
        hostContainer = container
        // The receiver moves only when the activity differs, so there is never more than one
        // registration.
        if (hostActivity !== this.hostActivity) {
            try {
                this.hostActivity.unregisterReceiver(this)
            } catch (e: Throwable) {
            }
            this.hostActivity = hostActivity
            hostActivity.registerReceiver(
                this,
                IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED),
            )
        }
        // Like showBanner, a hosted show opens an opportunity only when no session is open.
        if (sessionStarted.compareAndSet(false, true)) opportunity = createBannerViewOpportunity()
        presentAfterShowDelay()
    }

    private fun createBannerViewOpportunity(): BannerViewOpportunity {
        // Resetting the timestamp here makes the first impression of the new opportunity report no
        // interval.
        lastImpressionTimestamp = null

        val next = BannerViewOpportunity(placementId)

        analytics.bannerViewOpportunityStart(next)

        return next
    }

    fun applyLayout(withPop: Boolean) {
        val bannerView = ad.view
        // updateLayout always passes true, while moveBannerToHost passes the current visibility
        // flag.
        bannerView.visibility = if (withPop) View.VISIBLE else View.INVISIBLE
        // The view is clickable only while a creative is loaded.
        bannerView.isClickable = hasLoadedCreative
        // The high elevation draws the banner above sibling views that have a lower elevation in
        // the same parent.
        bannerView.elevation = BANNER_ELEVATION
        bannerView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        bannerView.setWillNotDraw(false)
        bannerView.setBackgroundColor(0x01000000)

        // Blocking descendant focus keeps the creative's child views from taking focus.
        bannerView.descendantFocusability =
            ViewGroup.FOCUS_BLOCK_DESCENDANTS

        val host = hostContainer
        if (host != null) {
            // A hosted banner does not use window focus or insets, so any focus watch left from an
            // earlier unhosted layout is removed.
            stopWatchingWindowFocus()
            attachToHost(bannerView, host)
            // Watching starts after attaching, so the listener lands on the container.
            watchLayoutBox(bannerView)
            refreshLayoutBox()
            configureHostedLayout(bannerView)
            // Reports a resize only for a loaded, visible banner whose geometry changed.
            announceSizeOfLaidOutBanner()
            return
        }

        // The banner view receives window insets directly so it can keep
        // clear of the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(bannerView) { v, insets -> onWindowInsets(v, insets); insets }
        // Watching focus lets the visible bars be re-read once the window settles.
        watchWindowFocus(bannerView)

        // Reattach rather than duplicate the shared view.
        if (bannerView.parent == null) {
            // Default wrap-content params are used only when the view has none.
            // configureBannerLayout replaces them right after.
            hostActivity.addContentView(
                bannerView,
                bannerView.layoutParams ?: FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
        watchLayoutBox(bannerView)
        refreshLayoutBox()
        configureBannerLayout(bannerView)
        // Requesting insets makes the listener above run with the current insets. That may update
        // systemInsets and trigger one more layout.
        ViewCompat.requestApplyInsets(bannerView)
        announceSizeOfLaidOutBanner()
    }

    /** Moves the banner view into [host], sized to the host's width. */
    private fun attachToHost(
        bannerView: ViewGroup,
        host: ViewGroup,
    ) {
        // If the view is already in this container, nothing is done and its params are kept.
        if (bannerView.parent === host) return
        (bannerView.parent as? ViewGroup)?.removeView(bannerView)
        // The view fills the container's width. Its height is fixed only for adaptive banners or a
        // configured height, and is wrap-content otherwise.
        host.addView(bannerView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, flatHostedHeight()))
    }

    // The parent that currently carries bannerLayoutChangeListener, kept so the listener can be
    // removed when the view moves.
    private var layoutBoxHost: View? = null

    /**
     * The last measured box of the banner's parent on screen; measured again
     * while it is null.
     */
    @Volatile private var laidOutBox: LayoutBox? = null
    // The most recent ceiling pushed to the ad, which is null until the first push.
    @Volatile private var requestedBidCeiling: Double? = null

    /**
     * The ceiling attached to the creative currently loaded, as opposed to
     * [requestedBidCeiling], the most recent request.
     */
    @Volatile private var loadedBidCeiling: Double? = null

    /**
     * Re-measures the layout box when the banner's parent moves or resizes,
     * then re-lays out or re-reports the banner.
     */
    private val bannerLayoutChangeListener =
        View.OnLayoutChangeListener {
                _,
                left,
                top,
                right,
                bottom,
                oldLeft,
                oldTop,
                oldRight,
                oldBottom,
            ->
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                // Any change in the parent's bounds re-measures the box. A visible banner is then
                // re-laid out, and otherwise only a size report is attempted.
                refreshLayoutBox()
                if (isBannerVisible.get()) updateLayout() else announceSizeOfLaidOutBanner()
            }
        }

    // The last insets the view received. The settle pass reads them, and stopping the focus watch
    // clears them.
    private var dispatchedInsets: WindowInsetsCompat? = null

    /**
     * Re-applies the side transform whenever the banner frame reaches a new
     * non-empty size.
     */
    private val bannerFrameSizeListener =
        View.OnLayoutChangeListener {
                view,
                left,
                top,
                right,
                bottom,
                oldLeft,
                oldTop,
                oldRight,
                oldBottom,
            ->
            val frameWidth = right - left
            val frameHeight = bottom - top
            // Layouts at the same size are ignored, and so are empty frames, so the transform runs
            // once per real resize. For example, a frame at 0x0 is skipped and the same frame at
            // 320x50 is transformed.
            if (frameWidth == oldRight - oldLeft &&
                frameHeight == oldBottom - oldTop
            ) return@OnLayoutChangeListener
            if (frameWidth <= 0 || frameHeight <= 0) return@OnLayoutChangeListener
            // Uses the frame's actual size rather than the slot, since this runs after the layout
            // pass.
            configuredPosition?.let { applyDrawTransform(view, it, frameWidth, frameHeight) }
        }

    private fun watchLayoutBox(bannerView: View) {
        // A view without a parent has no box to watch.
        val parent = bannerView.parent as? View ?: return
        // Re-registering on the same parent would add a second copy of the listener.
        if (parent === layoutBoxHost) return
        layoutBoxHost?.removeOnLayoutChangeListener(bannerLayoutChangeListener)
        parent.addOnLayoutChangeListener(bannerLayoutChangeListener)
        layoutBoxHost = parent
    }

    // The view that carries the focus listener and any pending settle runnable.
    private var windowFocusHost: View? = null
    private var bannerFrameHost: View? = null
    // The bar mask chosen from the first insets, or by the settle pass. Null means the next insets
    // choose it.
    private var settledBars: Int? = null
    // The position from the last configureBannerLayout. The frame listener reads it to finish a
    // deferred transform.
    private var configuredPosition: BannerPosition? = null

    /**
     * Lays the banner out at its configured position. Side banners keep an
     * unrotated slot and are rotated into place by [applyDrawTransform].
     */
    private fun configureBannerLayout(bannerView: ViewGroup) {
        // The slot is the unrotated size. For side positions its width becomes the on-screen
        // height after rotation.
        val slot = bannerSlot()
        val slotWidthPx = slot.widthPx
        val slotHeightPx = slot.heightPx
        val params = FrameLayout.LayoutParams(slotWidthPx, slotHeightPx)
        val position = currentPosition()
        // Zero on every side when the placement does not avoid insets, so the margins below reduce
        // to the edge gap.
        val insets = effectiveSystemInsets()
        val edgeGapPx = edgeGapPx(position)
        when (position) {
            BannerPosition.TOP_LEFT -> {
                params.gravity = Gravity.TOP or Gravity.LEFT
                params.topMargin = insets.top + edgeGapPx
                // Corner positions add the cutout shift on their horizontal side only.
                params.leftMargin = insets.left + edgeGapPx + cornerCutoutInsetPx(position, slot)
            }
            BannerPosition.TOP_RIGHT -> {
                params.gravity = Gravity.TOP or Gravity.RIGHT
                params.topMargin = insets.top + edgeGapPx
                params.rightMargin = insets.right + edgeGapPx + cornerCutoutInsetPx(position, slot)
            }
            BannerPosition.TOP -> {
                params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                params.topMargin = insets.top + edgeGapPx
            }
            BannerPosition.BOTTOM -> {
                params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                params.bottomMargin = insets.bottom + edgeGapPx
            }
            BannerPosition.LEFT, BannerPosition.RIGHT -> {
                // Keep the measured slot centred, then rotate the creative
                // into place without changing the slot's geometry.
                params.gravity = Gravity.CENTER
            }
        }
        bannerView.layoutParams = params
        // Recorded before the frame is watched, so a frame listener that fires later uses this
        // position.
        configuredPosition = position
        watchBannerFrame(bannerView)
        // A frame that still has its old size is transformed by the frame
        // listener once the layout pass reports the new size.
        val frameWidth = bannerView.width
        val frameHeight = bannerView.height
        // A frame laid out at a size other than the new slot would transform with stale geometry.
        // For example, a 320x50 frame moving to a 728x90 slot waits for the frame listener.
        if (frameWidth > 0 && frameHeight > 0 && (frameWidth != slotWidthPx || frameHeight != slotHeightPx)) {
            if (WildLogger.isLoggable(LogLevel.DEBUG)) {
                WildLogger.log(
                    "[Banner] side transform deferred to the layout pass " +
                        "from_px=" + frameWidth + "x" + frameHeight + " to_px=" + slotWidthPx + "x" + slotHeightPx,
                    LogLevel.DEBUG,
                )
            }
        } else {
            // A frame that is not laid out yet, or one already at the slot size, is transformed
            // now using the slot size.
            applyDrawTransform(bannerView, position, slotWidthPx, slotHeightPx)
        }
    }

    private fun watchBannerFrame(bannerView: View) {
        // Re-registering on the same view would add a second copy of the listener.
        if (bannerView === bannerFrameHost) return
        bannerFrameHost?.removeOnLayoutChangeListener(bannerFrameSizeListener)
        bannerView.addOnLayoutChangeListener(bannerFrameSizeListener)
        bannerFrameHost = bannerView
    }

    /** Rotates a side banner around its measured slot; other positions are left untransformed. */
    private fun applyDrawTransform(
        bannerView: View,
        position: BannerPosition,
        slotWidthPx: Int,
        slotHeightPx: Int,
    ) {
        // translationY is reset first, so only a left strip ends up with a lift.
        bannerView.translationY = 0f
        if (!BannerPositioner.isSide(position)) {
            bannerView.rotation = 0f
            bannerView.translationX = 0f
            return
        }
        val insets = effectiveSystemInsets()
        val edgeGapPx = edgeGapPx(position)
        // The cached box is used for the host width, so it must be measured for the current
        // parent.
        val box = layoutBoxOnScreen()
        val hostWidth = box.width
        // Offset from the host's left side to the strip's long centre line.
        val historicalLongCenterOffset = slotWidthPx / 2f + (hostWidth - slotWidthPx) / 2 - slotHeightPx / 2f
        // With gravity CENTER, the offset is where the left edge of the rotated strip lands. For
        // example, with a 1080 px host and a 728x90 slot, 364 + 176 − 45 = 495. With no insets or
        // gap, LEFT then shifts by −495 to x 0 and RIGHT shifts by +495 to x 990.
        if (position == BannerPosition.LEFT) {
            bannerView.rotation = -90f
            bannerView.translationX = insets.left + edgeGapPx - historicalLongCenterOffset
            // Lift a rotated strip that would reach past the bottom of the display.
            bannerView.translationY = leftStripLiftPx(box, slotWidthPx, slotHeightPx)
        } else {
            bannerView.rotation = 90f
            bannerView.translationX = hostWidth - slotHeightPx - insets.right - edgeGapPx -
                historicalLongCenterOffset
        }
    }

    private fun leftStripLiftPx(
        box: LayoutBox,
        slotWidthPx: Int,
        slotHeightPx: Int,
    ): Float {
        // measuredLongWidth is the view's top offset when centred in the box, and longLineY is the
        // rotated strip's bottom. For example, a box at top 0 that is 600 tall, with a 728x90
        // slot, gives 255 and a bottom of 664. On a 600 px display that is lifted by 599 − 664 =
        // −65.
        val measuredLongWidth = (box.height - slotHeightPx) / 2
        val longLineY = slotWidthPx / 2f + (slotHeightPx / 2f + (measuredLongWidth + box.top))
        val shift =
            0f.coerceAtMost(
                (realDisplayMetrics().heightPixels - 1) - ceil(longLineY),
            )
        return shift
    }

    /** Extra horizontal inset that keeps a corner banner clear of display cutouts. */
    private fun cornerCutoutInsetPx(
        position: BannerPosition,
        slot: BannerDimensions,
    ): Int {
        // Only corner banners get a shift, and only on API 28 and later, where display cutouts are
        // reported.
        if (!BannerPositioner.isCorner(position) || deviceSdkInt < Build.VERSION_CODES.P) return 0
        val cutouts =
            hostActivity.window
                ?.decorView
                ?.rootWindowInsets
                ?.displayCutout
                ?.boundingRects
        // With no cutout reported, the slot keeps its plain corner margin.
        if (cutouts.isNullOrEmpty()) return 0
        val box = layoutBoxOnScreen()
        val insets = effectiveSystemInsets()
        val edgeGapPx = edgeGapPx(position)
        // Where the slot would sit on screen before any cutout shift, in the same box, inset and
        // gap terms as configureBannerLayout.
        val slotLeft =
            if (position == BannerPosition.TOP_RIGHT) {
                box.left + box.width - slot.widthPx - insets.right - edgeGapPx
            } else {
                box.left + insets.left + edgeGapPx
            }
        val slotRight = slotLeft + slot.widthPx
        val slotTop = box.top + insets.top + edgeGapPx
        val slotBottom = slotTop + slot.heightPx
        // The shift is the largest horizontal overlap among the cutouts that intersect the slot.
        // For example, a TOP_LEFT slot from x 0 to 320 hit by a cutout spanning x 0 to 100 is
        // shifted by 100.
        var shift =
            cutouts
                .filter { it.right > slotLeft && it.left < slotRight && slotTop < it.bottom && slotBottom > it.top }
                .maxOfOrNull { if (position == BannerPosition.TOP_RIGHT) slotRight - it.left else it.right - slotLeft } ?: 0
        if (shift > 0) {
            // The slack is the free room on the side the banner moves toward, so the shift never
            // pushes the slot past the opposite inset and gap. A negative slack counts as zero.
            val availableSlack = BannerPosition.TOP_RIGHT.let { right -> if (position == right) slotLeft - (box.left + insets.left + edgeGapPx) else box.left + box.width - insets.right - edgeGapPx - slotRight }
            shift = shift.coerceAtMost(availableSlack.coerceAtLeast(0))
        }
        return shift
    }

    /** Caps a corner banner's span to the configured fraction of the screen width. */
    private fun cornerSpanCapPx(screenWidthPx: Int): Int? {
        val fraction = bannerConfig.cornerWidthCapFraction
        // A fraction of 0 or less, or of 1 or more, means no cap.
        if (fraction <= 0.0 || fraction >= 1.0) return null
        if (!BannerPositioner.isCorner(currentPosition())) return null
        // The cap never drops below 320 dp. For example, a fraction of 0.25 on a 1080 px screen at
        // density 3 gives max(270, 960) = 960 px.
        return maxOf(
            (screenWidthPx * fraction).toInt(),
            (hostActivity.resources.displayMetrics.density * 320.0).toInt(),
        )
    }

    // Resolved from the auto position chosen for the current orientation.
    private fun currentPosition(): BannerPosition = BannerPositioner.getBannerPosition(hostActivity, positionForCurrentOrientation())

    private fun positionForCurrentOrientation(): BannerAutoPosition =
        if (hostActivity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivePositions().landscape
        } else {
            getActivePositions().portrait
        }

    /** The slot the banner occupies before any rotation. */
    private fun bannerSlot(): BannerDimensions {
        val density = hostActivity.resources.displayMetrics.density
        val slot =
            if (ad.isAdaptive) {
                // An adaptive slot is the creative's content width, limited to the requested span.
                // Its height is 50 dp until the content height is known.
                val spanPx = requestedAdaptiveSpanPx()
                BannerDimensions.ofPx(
                    minOf(ad.adaptiveContentWidthPx() ?: spanPx, spanPx),
                    ad.adaptiveContentHeightPx() ?: (density * 50.0).toInt(),
                    density,
                )
            } else {
                fixedSlot(density)
            }
        // Every slot is then clamped to the room along its run, and a configured height replaces
        // the content height. For example, a 1200 px top slot in a 1080 px wide box becomes 1080
        // px wide.
        return BannerDimensions.ofPx(minOf(slot.widthPx, spanLimitPx()), servedHeightPx(density) ?: slot.heightPx, density)
    }

    // Without a fixed size from the ad, the slot defaults to 320 by 50 dp.
    private fun fixedSlot(density: Float): BannerDimensions = ad.fixedSlotSize ?: BannerDimensions.ofDp(320.0, 50.0, density)

    private fun spanLimitPx(): Int {
        val box = layoutBoxOnScreen()
        // A banner that runs along the height is limited by the box's height instead of its width.
        return if (runsAlongHeight()) box.height else box.width
    }

    // A hosted banner runs along the height when its slot is rotated, and an unhosted one when it
    // sits at a side.
    private fun runsAlongHeight(): Boolean = if (isHosted) isHostedSlotRotated() else BannerPositioner.isSide(currentPosition())

    /**
     * The slot as displayed: width and height are swapped when the banner
     * runs along the height.
     */
    private fun displayedDimensions(): BannerDimensions {
        val slot = bannerSlot()
        return if (runsAlongHeight()) swapped(slot) else slot
    }

    // Passes the dp pair and the pixel pair each in reversed order.
    private fun swapped(dimensions: BannerDimensions): BannerDimensions =
        BannerDimensions(dimensions.height, dimensions.width, dimensions.heightPx, dimensions.widthPx)

    /** Offsets are origin deltas in the same display-pixel grid as dimensions. */
    private fun displayedOffset(): BannerOffset {
        val density = hostActivity.resources.displayMetrics.density
        val box = layoutBoxOnScreen()
        val slot = bannerSlot()
        val position = currentPosition()
        val insets = effectiveSystemInsets()
        val edgeGapPx = edgeGapPx(position)
        val cornerCutoutInset = cornerCutoutInsetPx(position, slot)
        // The deltas mirror the margins set in configureBannerLayout. Side positions use the
        // rotated extent, with the slot height across and the slot width along the box's height.
        // For example, BOTTOM in a 1080x2000 box with a 728x90 slot and no insets gives (176,
        // 1910).
        val (deltaX, deltaY) =
            when (position) {
                BannerPosition.TOP_LEFT ->
                    (insets.left + edgeGapPx + cornerCutoutInset) to (insets.top + edgeGapPx)
                BannerPosition.TOP_RIGHT ->
                    (box.width - slot.widthPx - insets.right - edgeGapPx - cornerCutoutInset) to (insets.top + edgeGapPx)
                BannerPosition.TOP -> ((box.width - slot.widthPx) / 2) to (insets.top + edgeGapPx)
                BannerPosition.BOTTOM ->
                    ((box.width - slot.widthPx) / 2) to (box.height - slot.heightPx - insets.bottom - edgeGapPx)
                BannerPosition.LEFT -> (insets.left + edgeGapPx) to ((box.height - slot.widthPx) / 2)
                BannerPosition.RIGHT ->
                    (box.width - slot.heightPx - insets.right - edgeGapPx) to ((box.height - slot.widthPx) / 2)
            }
        // Adding the box's screen origin makes the offset absolute.
        return BannerOffset.ofPx(box.left + deltaX, box.top + deltaY, density)
    }

    private fun announceSizeOfLaidOutBanner() {
        // Nothing is reported until a creative is loaded and the banner is visible. lastAdInfo
        // supplies the info passed to the callback.
        if (!isBannerLoaded || !isBannerVisible.get()) return
        lastAdInfo?.let { announceBannerSize(it) }
    }

    /**
     * Tells the delegate the banner was shown the first time, and resized
     * whenever its reported size changes afterwards.
     */
    private fun announceBannerSize(info: WildAdInfo) {
        // Locks on the controller, so the first-show test and the reportedSize update cannot
        // interleave with resetAnnouncedSize.
        synchronized(this) {
            val size = currentBannerSize()
            val first = hasNotifiedBannerShown.compareAndSet(false, true)
            // A repeat call with an equal size reports nothing. Only a first show or a changed
            // size reaches the delegate.
            if (!first && size == reportedSize) return
            reportedSize = size
            val sizeDescription =
                "width=" + size.displayed.width +
                    " height=" + size.displayed.height +
                    " offset_x=" + size.offset.x +
                    " offset_y=" + size.offset.y +
                    " creative_width=" + size.creative.width +
                    " creative_height=" + size.creative.height
            if (first) {
                WildLogger.log("[Banner] size reported " + sizeDescription, LogLevel.DEBUG)
                adsDelegate?.bannerAdShown(info, opportunity.placementName, size)
            } else {
                WildLogger.log("[Banner] size changed " + sizeDescription, LogLevel.DEBUG)
                adsDelegate?.bannerAdResized(info, opportunity.placementName, size)
            }
        }
    }

    private fun resetAnnouncedSize() {
        // Uses the same lock as announceBannerSize, so a reset never falls between its test and
        // its update.
        synchronized(this) {
            hasNotifiedBannerShown.set(false)
            reportedSize = null
        }
    }

    /** The banner's size while it is shown and loaded, else null. */
    internal val displayedBannerSize: BannerAdSize?
        get() =
            if (isBannerVisible.get() && isBannerLoaded) {
                currentBannerSize()
            } else {
                null
            }

    // The creative size is reported as zero until an ad info is known, even when the ad itself
    // reports a size.
    private fun currentBannerSize(): BannerAdSize =
        BannerAdSize(
            creative = if (lastAdInfo == null) BannerDimensions.ZERO else ad.creativeSize ?: BannerDimensions.ZERO,
            displayed = displayedDimensions(),
            offset = displayedOffset(),
        )

    /** The loaded creative's size with the last reported display geometry. */
    private fun loadedBannerSize(): BannerAdSize {
        // Uses the last reported geometry rather than measuring, and reports zeros when nothing
        // has been reported since the last reset.
        synchronized(this) {
            val known = reportedSize
            return BannerAdSize(
                creative = ad.creativeSize ?: BannerDimensions.ZERO,
                displayed = known?.displayed ?: BannerDimensions.ZERO,
                offset = known?.offset ?: BannerOffset.ZERO,
            )
        }
    }

    private fun warnIfCornerCapIgnored() {
        val cap = bannerConfig.cornerWidthCapFraction
        // Values strictly between 0 and 1 apply, and exactly 1.0 means no cap, so neither warns.
        // For example, 0, −0.5 or 1.5 logs a warning, and cornerSpanCapPx ignores such a value.
        if (cap == 1.0 || (cap > 0 && cap < 1.0)) return
        WildLogger.log("[Config] ignoring cornerWidthCapFraction outside 0 to 1 value=$cap", LogLevel.WARNING)
    }

    /** Stops following window focus and forgets the inset state read from it. */
    private fun stopWatchingWindowFocus() {
        val host = windowFocusHost ?: return
        // The pending settle is cancelled before the listener goes, so it cannot run against the
        // old window.
        host.removeCallbacks(settleSystemBars)
        host.viewTreeObserver?.removeOnWindowFocusChangeListener(onWindowFocus)
        windowFocusHost = null
        // Clearing the settled bars lets the next insets decide the visible bars afresh.
        settledBars = null
        dispatchedInsets = null
    }

    /** Re-reads which bars are visible once the window has settled. */
    private val settleSystemBars =
        Runnable {
            val host = ad.view
            // Does nothing until some insets have been dispatched, or when the window has lost
            // focus again.
            val stable = dispatchedInsets ?: return@Runnable
            if (!host.hasWindowFocus()) return@Runnable
            // Replaces the mask captured when the insets first arrived with the bars visible now,
            // then recomputes the banner insets from the stored insets.
            val settled = visibleBars(stable)
            settledBars = settled
            onSystemInsetsChanged(bannerInsetsFrom(stable, barsOnScreen(stable, platformSdkInt, settled)))
        }

    // Only gaining focus schedules a settle pass. Losing focus changes nothing.
    private val onWindowFocus =
        ViewTreeObserver.OnWindowFocusChangeListener { focused ->
            if (focused) ad.view.let(::scheduleBarsSettle)
        }

    /** Schedules the settle pass, replacing one already pending. */
    private fun scheduleBarsSettle(host: View) {
        // Removing first keeps at most one settle pending, so a burst of events settles
        // SETTLE_DELAY_MS after the last one.
        host.removeCallbacks(settleSystemBars)
        host.postDelayed(settleSystemBars, SETTLE_DELAY_MS)
    }

    /**
     * Records the dispatched insets and updates the banner's insets from the
     * bars that were visible when they were first seen.
     */
    internal fun onWindowInsets(
        host: View,
        insets: WindowInsetsCompat,
    ) {
        dispatchedInsets = insets
        // The mask is taken from the first insets and reused for later ones until the settle pass
        // replaces it.
        val shown = settledBars ?: visibleBars(insets).also { settledBars = it }
        if (host.hasWindowFocus()) scheduleBarsSettle(host)
        // The result is compared with systemInsets, so re-delivering equal insets causes no
        // layout.
        onSystemInsetsChanged(bannerInsetsFrom(insets, barsOnScreen(insets, platformSdkInt, shown)))
    }

    /** System bar insets limited to the sides whose bars are [shown]. */
    internal fun barsOnScreen(
        insets: WindowInsetsCompat,
        sdkInt: Int = platformSdkInt,
        shown: Int = visibleBars(insets, sdkInt),
    ): Insets {
        // On API 30 and later, the sizes ignore visibility, so a shown bar keeps its full size.
        // Before that, the plain insets are used.
        val inset =
            if (sdkInt >= Build.VERSION_CODES.R) {
                insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars())
            } else {
                insets.getInsets(WindowInsetsCompat.Type.systemBars())
            }
        // Navigation-bar visibility governs left, right and bottom, and the top bar types govern
        // only the top. For example, hidden navigation with a visible top bar keeps only the top
        // inset.
        val side = shown and WindowInsetsCompat.Type.navigationBars() != 0
        val top = shown and TOP_BAR_TYPES != 0
        return Insets.of(
            if (side) inset.left else 0,
            if (top) inset.top else 0,
            if (side) inset.right else 0,
            if (side) inset.bottom else 0,
        )
    }

    /**
     * Which system bars are currently visible, from the insets on API 30+
     * and from the decor view's system UI flags before that.
     */
    internal fun visibleBars(
        insets: WindowInsetsCompat,
        sdkInt: Int = platformSdkInt,
    ): Int {
        return if (sdkInt >= Build.VERSION_CODES.R) {
            // Builds a mask from the SYSTEM_BAR_TYPES that the insets report as visible.
            SYSTEM_BAR_TYPES.fold(0) { acc, type ->
                if (insets.isVisible(type)) acc or type else acc
            }
        } else {
            @Suppress("DEPRECATION")
            val flags = hostActivity.window.decorView.systemUiVisibility
            // Before API 30, every type starts as visible and the deprecated flags clear bits from
            // the mask.
            var acc = SYSTEM_BAR_TYPES.fold(0) { t, u -> t or u }
            // Immersive flags hide the navigation and the top bars independently.
            @Suppress("DEPRECATION")
            if (flags and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0) {
                acc = acc and WindowInsetsCompat.Type.navigationBars().inv()
            }
            @Suppress("DEPRECATION")
            if (flags and View.SYSTEM_UI_FLAG_FULLSCREEN != 0) {
                acc = acc and TOP_BAR_TYPES.inv()
            }
            acc
        }
    }

    /** The system insets the banner keeps clear of, when configured to avoid them. */
    private fun effectiveSystemInsets(): Insets = if (bannerConfig.avoidTappableInsets) systemInsets else Insets.NONE

    /**
     * Gap between the banner and the screen edge: the configured gap, or the
     * side-banner gap for side positions in landscape.
     */
    private fun edgeGapPx(position: BannerPosition): Int {
        val density = hostActivity.resources.displayMetrics.density
        val dp =
            when {
                // A positive configured gap applies to every position. Without one, only side
                // banners in landscape get sideBannerEdgeGap, and every other case gets 0. For
                // example, a 0 gap with an 8 dp side gap at density 2.5 in landscape gives 20 px.
                bannerConfig.bannerEdgeGap > 0 -> bannerConfig.bannerEdgeGap
                !BannerPositioner.isSide(position) -> return 0
                hostActivity.resources.configuration.orientation !=
                    Configuration.ORIENTATION_LANDSCAPE
                -> return 0
                else -> bannerConfig.sideBannerEdgeGap
            }
        // Truncated to whole pixels.
        return (dp * density).toInt()
    }

    private fun watchWindowFocus(bannerView: View) {
        val observer = bannerView.viewTreeObserver
        if (observer != null) {
            // Removing before adding keeps a single registration when applyLayout runs repeatedly.
            observer.removeOnWindowFocusChangeListener(onWindowFocus)
            observer.addOnWindowFocusChangeListener(onWindowFocus)
        }
        windowFocusHost = bannerView
    }

    // The default uses the bars judged visible from the insets themselves.
    internal fun bannerInsetsFrom(
        insets: WindowInsetsCompat,
        default: Insets = barsOnScreen(insets),
    ): Insets {
        // Tappable insets, limited to the bars that are on screen.
        val tappable = Insets.min(insets.getInsets(WindowInsetsCompat.Type.tappableElement()), default)
        // Neither of those accounts for a display cutout, so the top and
        // bottom also keep clear of it.
        val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        // For example, a tappable bottom inset of 0 with an 80 px bottom cutout keeps the banner
        // 80 px clear of the bottom edge, while left and right follow only the tappable insets.
        return Insets.of(
            tappable.left,
            maxOf(tappable.top, cutout.top),
            tappable.right,
            maxOf(tappable.bottom, cutout.bottom),
        )
    }

    internal fun onSystemInsetsChanged(newInsets: Insets) {
        // Equal insets return early. Without this, each layout would request insets, receive the
        // same ones and lay out again.
        if (newInsets == systemInsets) return
        systemInsets = newInsets
        if (isBannerVisible.get()) updateLayout()
    }

    /** Main thread. */
    internal fun reevaluateBanner() {
        val failure = bannerGate()
        // An open gate restarts display only for a hidden automatic banner.
        if (failure == null) {
            if (!isBannerVisible.get() && getAutomaticDisplay()) beginBannerSession()
            return
        }

        // A closed gate always voids a delayed show that is still pending, even for a hidden
        // banner.
        showGeneration.incrementAndGet()
        if (isBannerVisible.get()) {
            // The opportunity is captured before the destroy, so the failure is reported against
            // the session being closed.
            val blockedOpportunity = currentOpportunity
            destroyBanner()
            analytics.bannerViewOpportunityFail(blockedOpportunity, failure)
            // Clearing the flag lets the next open gate start a fresh opportunity.
            sessionStarted.set(false)
        }
    }

    fun loadWithBidCeiling() {
        // Every load pushes a fresh ceiling first, so the requested ceiling matches the load that
        // onAdLoaded will record.
        pushBidCeiling()
        ad.load()
    }

    /**
     * Passes the current adaptive span to the ad when it changed. Returns
     * true when a new span was set, so the caller can reload.
     */
    fun pushAdaptiveWidth(): Boolean {
        if (!ad.isAdaptive) return false
        val spanDp = adaptiveSpanDp()
        // A zero span means no density is known yet, so nothing is set.
        if (spanDp <= 0) return false
        // The lock makes the compare and the store atomic, so two callers with the same span
        // cannot both report a change.
        synchronized(adaptiveSpanLock) {
            if (spanDp == lastAdaptiveWidthDp) return false
            lastAdaptiveWidthDp = spanDp
        }
        // The ad is told outside the lock. Only the recorded span is guarded.
        ad.setAdaptiveContentWidthDp(spanDp)
        WildLogger.log("[Banner] adaptive span requested span_dp=" + spanDp, LogLevel.DEBUG)
        return true
    }

    // Game positions take priority. Without them, the configured automatic position applies to
    // both orientations.
    private fun getActivePositions(): BannerPositions = gamePositions ?: BannerPositions.all(bannerConfig.automaticPosition)

    // Hosted banners are shown only through showHosted.
    private fun getAutomaticDisplay(): Boolean = !isHosted && bannerConfig.enableAutomaticDisplay

    private fun presentAfterShowDelay() {
        // Each call takes a new generation. Any later show, hide, destroy or gate failure raises
        // it and voids this one.
        val epoch = showGeneration.incrementAndGet()
        val showDelaySeconds = bannerConfig.showDelaySeconds
        // With no delay, or when the banner is already visible, it presents at once. For example,
        // a 1.5 s delay waits 1500 ms and then presents only if nothing raised the generation in
        // between.
        if (showDelaySeconds <= 0.0 || isBannerVisible.get()) return presentBanner()

        WildLogger.log("[Banner] show delayed placement=$placementId seconds=$showDelaySeconds", LogLevel.DEBUG)
        scope.launch {
            delay((showDelaySeconds * 1000).toLong())
            if (epoch != showGeneration.get()) return@launch
            presentBanner()
        }
    }

    /**
     * Shows the banner, starting the cache loop when no creative is loaded
     * yet.
     */
    fun presentBanner() {
        // Runs before the visible flag is set, so it reports only when the banner was already
        // visible and loaded.
        announceSizeOfLaidOutBanner()
        // Read before the UI-thread hop, so the decision matches the state at the time of the
        // call.
        val needsLoad = !isBannerLoaded
        setBannerVisible(true)

        hostActivity.runOnUiThread {
            // A loaded adaptive banner whose span changed is reloaded for the
            // new span.
            if (!needsLoad && pushAdaptiveWidth()) loadWithBidCeiling()
            // Attached before layout, so refresh restarts even when the layout finds nothing to
            // change.
            attachBannerReportingAutoRefresh()
            applyLayout(true)
            // The cache loop launches after the view is laid out, and its load then runs on the
            // main thread.
            if (needsLoad) startCacheWithBackoff()
        }
    }

    private fun setBannerVisible(visible: Boolean) {
        // Also informs the session tracker, so its accounting follows the banner's visibility.
        isBannerVisible.set(visible)
        ImpressionSessionTracker.setBannerVisible(this, visible)
    }

    // Guards lastAdaptiveWidthDp, which pushAdaptiveWidth writes and slotWidthDp reads.
    private val adaptiveSpanLock = Any()
    // The last span sent to the ad, in dp. It is null until the first push, so the first push
    // always counts as a change.
    private var lastAdaptiveWidthDp: Int? = null

    /**
     * The adaptive request span in dp, or 0 when the display density is not
     * known.
     */
    private fun adaptiveSpanDp(): Int {
        val density = hostActivity.resources.displayMetrics.density
        if (density <= 0) return 0
        // For example, a 1080 px span at density 3 requests 360 dp. The division truncates.
        return (requestedAdaptiveSpanPx() / density).toInt()
    }

    /**
     * The adaptive span in pixels: the hosted slot's long side less its
     * margins, or the span for the current position on the display.
     */
    private fun requestedAdaptiveSpanPx(): Int {
        // For a hosted slot, the span is the long side minus a margin at each end. For example, a
        // 1000x200 px slot with 16 px margins gives 968 px.
        hostContainer?.let { slotSizePx(it) }?.let { slot ->
            return maxOf(slot.first, slot.second) - hostedEdgeMarginPx() * 2
        }
        val metrics = realDisplayMetrics()
        val adaptiveSpan =
            BannerPositioner.adaptiveSpan(
                metrics.widthPixels,
                metrics.heightPixels,
                currentPosition(),
                bannerConfig.fullEdgeSpanFamily,
            )
        // The corner cap applies only to corner banners, and it can only narrow the span.
        val cap = cornerSpanCapPx(metrics.widthPixels)
        return if (cap != null) minOf(adaptiveSpan, cap) else adaptiveSpan
    }

    /**
     * Layout parameters attached to banner analytics events.
     */
    private fun bannerLayoutAnalyticsParams(): MutableMap<String, String> =
        ad.layoutAnalyticsParams().toMutableMap().apply {
            // Adds to a copy of the ad's own parameters, so each call returns a new map.
            put("banner_format", ad.bannerFormatName)
            // The size keys are present only when both sides are positive, and are rounded to
            // whole numbers.
            ad.creativeSize?.takeIf { it.width > 0.0 && it.height > 0.0 }?.let {
                put("banner_width", it.width.roundToInt().toString())
                put("banner_height", it.height.roundToInt().toString())
            }
            // For adaptive banners, the slot width is left out until a span has been pushed.
            slotWidthDp()?.let { put("banner_slot_width_dp", it.toString()) }
        }

    private fun realDisplayMetrics(): DisplayMetrics =
        DisplayMetrics().also {
            // The real metrics cover the whole display, including system bar areas, unlike the
            // resources' display metrics used elsewhere.
            @Suppress("DEPRECATION")
            hostActivity.windowManager.defaultDisplay.getRealMetrics(it)
        }

    private fun hostedEdgeMarginPx(): Int {
        val slot = hostContainer?.let { slotSizePx(it) }
        // With no hosted slot size, there is no margin.
        if (slot == null) return 0
        // Calls the package-level function of the same name, fully qualified so it does not
        // resolve to this member.
        return adsmanager.core.mediation.hostedEdgeMarginPx(
            bannerConfig.edgeMarginPoints,
            bannerConfig.edgeMarginPixels,
            hostActivity.resources.displayMetrics.density,
            slot.first,
            slot.second,
        )
    }

    private fun isHostedSlotRotated(): Boolean = hostContainer?.let { isRotatedSlot(it) } == true

    /**
     * The slot width in dp: the last requested adaptive span, or the
     * format's fixed width.
     */
    private fun slotWidthDp(): Int? {
        if (ad.isAdaptive) {
            // Returns the pushed span under its lock, or null before the first push.
            synchronized(adaptiveSpanLock) { return lastAdaptiveWidthDp }
        }
        return ad.formatSlotWidthDp.roundToInt()
    }

    // Lays out a hosted banner: flat with uniform margins, or rotated to run
    // along a tall slot.
    private fun configureHostedLayout(bannerView: ViewGroup) {
        // Params come from attachToHost. Without them, nothing is laid out.
        val params = bannerView.layoutParams ?: return
        val marginPx = hostedEdgeMarginPx()
        if (!isHostedSlotRotated()) {
            // A banner leaving a rotated slot gets flat params back. This happens only when a
            // rotation is actually set.
            if (bannerView.rotation != 0f) {
                bannerView.rotation = 0f
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = flatHostedHeight()
                (params as? FrameLayout.LayoutParams)?.gravity = FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY
                bannerView.layoutParams = params
            }
            applyFlatEdgeMargin(bannerView, marginPx)
            return
        }

        val box = layoutBoxOnScreen()
        val hostHeightPx = box.height
        val hostWidthPx = box.width
        // When rotated, the view's width spans the slot's height and its height is limited by the
        // slot's width. For example, a 300x1000 slot with 10 px margins gives a width of 980 and a
        // height of at most 280.
        params.width = hostHeightPx - 2 * marginPx
        val requestedHeight = hostedBannerHeightPx()
        val maxHeight = hostWidthPx - 2 * marginPx
        // Without margins, the requested height is used even if it exceeds the slot's width.
        params.height = if (marginPx > 0) minOf(requestedHeight, maxHeight) else requestedHeight
        (params as? ViewGroup.MarginLayoutParams)?.setUniformMargin(0)
        (params as? FrameLayout.LayoutParams)?.gravity = Gravity.CENTER
        bannerView.layoutParams = params

        val windowWidthPx = realDisplayMetrics().widthPixels
        // The banner rotates by 90 when the slot's centre is at or right of the display's middle,
        // and by −90 otherwise.
        val centerX = box.left + hostWidthPx / 2
        // Turn the banner towards the nearer side of the display.
        bannerView.rotation = if (centerX >= windowWidthPx / 2) 90f else -90f
    }

    // Wrap-content lets a fixed-format banner take its own height when neither an adaptive height
    // nor a configured height applies.
    private fun flatHostedHeight(): Int = if (ad.isAdaptive || hostedHeightDp != null) hostedBannerHeightPx() else ViewGroup.LayoutParams.WRAP_CONTENT

    /**
     * Applies a uniform edge margin to a flat hosted banner, limiting its
     * height so it still fits the slot inside the margins.
     */
    private fun applyFlatEdgeMargin(
        container: ViewGroup,
        marginPx: Int,
    ) {
        val params = container.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val marginsUnchanged =
            params.leftMargin == marginPx &&
                params.topMargin == marginPx &&
                params.rightMargin == marginPx &&
                params.bottomMargin == marginPx
        var slotHeight = flatHostedHeight()
        // With a margin, the height is cut to fit inside it. For example, a 120 px slot with 20 px
        // margins caps a 100 px banner at 80.
        if (marginPx > 0 && slotHeight > 0) {
            val host = hostContainer ?: return
            slotSizePx(host)?.let { slot -> slotHeight = minOf(slotHeight, slot.second - 2 * marginPx) }
        }
        // With no margin, the height never counts as changed, so only a margin difference rewrites
        // the params.
        val heightUnchanged = marginPx == 0 || params.height == slotHeight
        // Params are reassigned only on a change, since every assignment asks for a new layout.
        if (!marginsUnchanged || !heightUnchanged) {
            params.setUniformMargin(marginPx)
            params.height = slotHeight
            container.layoutParams = params
        }
    }

    /**
     * The hosted banner's height: the served height when configured, then
     * the adaptive content height, then the format's slot height.
     */
    private fun hostedBannerHeightPx(): Int {
        val density = hostActivity.resources.displayMetrics.density
        val adaptiveHeightPx = if (ad.isAdaptive) ad.adaptiveContentHeightPx() else null
        // The served height takes priority over the adaptive content height, which takes priority
        // over the format height.
        servedHeightPx(density)?.let { return it }
        if (adaptiveHeightPx != null) return adaptiveHeightPx
        return (ad.formatSlotHeightDp * density).toInt()
    }

    /**
     * The configured banner height in pixels, never below the format's slot
     * height, or null when none is configured.
     */
    private fun servedHeightPx(density: Float): Int? {
        // Hosted banners read the height given to the constructor, and others read the placement
        // config. For example, 40 dp configured with a 50 dp format at density 2 gives 100 px,
        // because the format height is the floor.
        val fromAccount = if (isHosted) hostedHeightDp ?: 0.0 else bannerConfig.bannerHeightDp
        if (fromAccount <= 0) return null
        return (maxOf(fromAccount, ad.formatSlotHeightDp) * density).toInt()
    }

    private fun isPlacementEnabled(): Boolean {
        if (!isHosted) return bannerConfig.enabled
        // A hosted placement that is missing from the map counts as enabled.
        val placement = adsConfig.bannerPlacementConfigs[placementId]
        return placement?.enabled != false
    }

    private fun refreshLayoutBox() {
        // Replaces the cached box, so every later geometry read uses this measurement.
        laidOutBox = measureLayoutBox()
    }

    /** The cached layout box, measured when none is cached yet. */
    private fun layoutBoxOnScreen(): LayoutBox = laidOutBox ?: measureLayoutBox()

    // Measures the banner's parent, then the window's decor view, then the
    // display metrics, using the first that has a size.
    private fun measureLayoutBox(): LayoutBox {
        val slot = ad.view.parent as? View
        if (slot != null) {
            // A laid-out parent gives its real screen position and size.
            if (slot.width > 0 && slot.height > 0) return boxOnScreen(slot)

            // A hosted slot that is not laid out yet still knows its size.
            if (isHosted) {
                slotSizePx(slot)?.let {
                    // Such a box has origin 0,0, since the slot has no screen position yet.
                    return LayoutBox(0, 0, it.first, it.second)
                }
            }
        }
        val decor = hostActivity.window.decorView
        // Falls back to the whole window when the parent has no size yet.
        if (decor.width > 0 && decor.height > 0) return boxOnScreen(decor)

        // As a last resort, uses the resources' display metrics at origin zero.
        val metrics = hostActivity.resources.displayMetrics
        return LayoutBox(0, 0, metrics.widthPixels, metrics.heightPixels)
    }

    private fun boxOnScreen(view: View): LayoutBox {
        val location = IntArray(2)
        // Screen coordinates keep the box in the same grid as the cutout rects and the real
        // display metrics.
        view.getLocationOnScreen(location)
        return LayoutBox(location[0], location[1], view.width, view.height)
    }

    init {
        // The listener is set before any session starts, so the first load's callbacks reach this
        // controller.
        ad.setListener(this)
        warnIfCornerCapIgnored()

        // Registered on the construction-time activity. adoptHost and showHosted move it, and
        // release undoes it.
        hostActivity.registerReceiver(this, IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED))

        // Activity lifecycle callbacks let the banner follow the live activity.
        hostActivity.application.registerActivityLifecycleCallbacks(this)

        // A blocked placement stays quiet: no layout, no cache, no analytics.
        if (bannerGate() == null) beginBannerSession()
    }

    companion object {
        /**
         * The placement used when none is given.
         */
        const val GLOBAL_BANNER_PLACEMENT = "global-banner"

        /**
         * How long to wait after focus or insets arrive before the visible bars are re-read.
         */
        private const val SETTLE_DELAY_MS = 500L
        /**
         * Set on the view by every applyLayout.
         */
        private const val BANNER_ELEVATION = 1000f
    }
}
