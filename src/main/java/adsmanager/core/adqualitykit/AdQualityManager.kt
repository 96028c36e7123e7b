/*
 * Tracks each shown ad as an AdQualityInfo session, reads the ad's WebView pages for the apps it
 * promotes, credits store hand-offs and install sheets to the active ads, and can veto an external
 * navigation that starts while untapped banners are on screen. Public calls arrive on any thread
 * and split their work: view and activity work runs on the main thread, and every change to the ad
 * maps runs on the processing executor, after which a read-only snapshot map is republished for
 * getQualityInfo. Tap and shown-fullscreen state crosses all three threads under clickLock.
 * monitorAd sets up monitoring from the first context it gets, which registers the activity
 * tracker and the activity-start hook, and recordAdClosed ends sessions and drops their watchers.
 */
package adsmanager.core.adqualitykit

import adsmanager.core.adqualitykit.config.AdQualityConfigurationProvider
import adsmanager.core.adqualitykit.config.DefaultAdQualityConfigurationProvider
import adsmanager.core.adqualitykit.models.AdQualityAdType
import adsmanager.core.adqualitykit.models.AdQualityInfo
import adsmanager.core.adqualitykit.monitors.ActivityStartHook
import adsmanager.core.adqualitykit.monitors.ActivityTracker
import adsmanager.core.adqualitykit.monitors.AdLinks
import adsmanager.core.adqualitykit.monitors.AdResponseApps
import adsmanager.core.adqualitykit.monitors.AutoRedirectFilter
import adsmanager.core.adqualitykit.monitors.BannerPageWatcher
import adsmanager.core.adqualitykit.monitors.BannerTouchProbe
import adsmanager.core.adqualitykit.monitors.FullscreenPageWatcher
import adsmanager.core.adqualitykit.monitors.MainThread
import adsmanager.core.adqualitykit.monitors.MediationAds
import adsmanager.core.adqualitykit.monitors.WebViewPages

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Process
import android.view.View
import android.webkit.WebView

import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import tennis.ads.BannerFocusWatcher

/**
 * The ad maps below are mutated without locks, so the processing executor must run its tasks one
 * at a time, as the single-thread executor built for shared does. now supplies milliseconds, and
 * the two hook functions are called only from syncActivityStartHook.
 */
public class AdQualityManager(
    private val processing: Executor,
    private val main: MainThread,
    private val now: () -> Long,
    private val removeActivityStartHook: () -> Unit = ActivityStartHook.INSTANCE::uninstall,
    private val activityStartHook: ((Intent) -> Boolean) -> Boolean = ActivityStartHook.INSTANCE::install,
) {
    /**
     * Set by the first monitorAd call that passes the config filters; until then recordAdClosed
     * returns at once.
     */
    @Volatile
    private var hasMonitoredAnAd = false

    /**
     * Stays null until setupMonitoring runs, and while it is null onActivityStart skips its
     * own-package checks.
     */
    @Volatile
    private var ownPackage: String? = null

    private val logger = AdQualityLogger(AdQualityLogger.Component.SHOW)

    /**
     * Read once into a local by most methods, so a single call sees one configuration even if it
     * is replaced meanwhile.
     */
    @Volatile
    public var configProvider: AdQualityConfigurationProvider = DefaultAdQualityConfigurationProvider()
        /**
         * Replaced only through setConfigurationProvider, which also resyncs the activity-start
         * hook.
         */
        private set

    /**
     * Starts with a null handler and is replaced whole by setAnalyticsHandler, so a task on the
     * processing thread uses whichever instance it reads.
     */
    @Volatile
    private var analytics: AdQualityAnalytics = AdQualityAnalytics(null)

    /**
     * Flipped only once by compareAndSet, so the package name, host id and lifecycle callbacks are
     * registered a single time.
     */
    private val monitoringSetup = AtomicBoolean(false)

    /**
     * Guards the activity-start hook so concurrent changes of the on/off state don't register or
     * remove it twice.
     */
    private val hookLock = Any()

    /** Whether the activity-start hook is currently requested. */
    private var hookRequested = false

    public val isMonitoringSetup: Boolean
        get() = monitoringSetup.get()

    /**
     * Each monitorAd call draws the next id, and page results carry it back so handlePageResult
     * can drop a read of a creative its session no longer holds.
     */
    private val creativeIds = AtomicLong()

    // Only ever touched on the processing executor.
    private val activeAds = LinkedHashMap<String, AdQualityInfo>()

    // Banners watched for auto-redirects only, with no ad session of their own.
    private val redirectOnlyBanners = HashMap<String, AdQualityInfo>()

    /**
     * Holds, per key, the creative ids that belong to the current session; a new session resets it
     * to an empty set.
     */
    private val creativesOfSession = HashMap<String, MutableSet<Long>>()

    /**
     * Filled on the processing executor with the app's own package; these ids are never recorded
     * as advertised apps.
     */
    private val hostAppIds = mutableSetOf<String>()

    // Rebuilt after every processing task; read from any thread.
    @Volatile
    private var snapshots: Map<String, AdQualityInfo> = emptyMap()

    /**
     * Registered as lifecycle callbacks at setup; supplies the top resumed activity and resume
     * listeners for fullscreen page reads.
     */
    private val activityTracker = ActivityTracker()

    /**
     * One page reader per fullscreen key, started and stopped on the main thread.
     */
    private val fullscreenWatchers = HashMap<String, FullscreenPageWatcher>()

    /**
     * Resume listeners waiting for the activity a fullscreen ad's page is read from. Touched only on the main thread.
     */
    private val pendingAdActivities = HashMap<String, (Activity) -> Unit>()

    /**
     * One page reader per banner key, main thread only; a refresh under the same key stops the old
     * one first.
     */
    private val bannerWatchers = HashMap<String, BannerPageWatcher>()

    // WebViews whose page was already read, held weakly.
    private val readBannerWebViews: MutableSet<WebView> = Collections.newSetFromMap(
        WeakHashMap<WebView, Boolean>(),
    )

    /**
     * Guards tappedBanners and fullscreenAdsShown, which are written from caller threads, the main
     * thread and the processing executor.
     */
    private val clickLock = Any()

    /**
     * Keys of banners touched since the last endClick; any of them on screen turns the
     * auto-redirect check off.
     */
    private val tappedBanners = mutableSetOf<String>()

    /**
     * Keys of fullscreen ads monitored and not yet closed; while any remain, no navigation is
     * checked as an auto-redirect.
     */
    private val fullscreenAdsShown = mutableSetOf<String>()

    // Touched only on the main thread.
    private val bannerViews = HashMap<String, WeakReference<View>>()

    /**
     * Per banner key, the view it watches, held weakly, and its attach listener; replaced when a
     * different view arrives under the key.
     */
    private val focusWatchers = HashMap<String, Pair<WeakReference<View>, BannerFocusWatcher>>()

    /**
     * Decides whether a navigation link counts as a suspect auto-redirect.
     */
    private val redirectFilter = AutoRedirectFilter()

    /**
     * Reads only the published snapshot map, so it takes no lock and may lag behind queued
     * processing tasks.
     */
    @JvmOverloads
    public fun getQualityInfo(adUnitId: String, view: View? = null): AdQualityInfo? {
        // With monitoring disabled nothing is reported, even for sessions recorded earlier.
        if (!configProvider.isEnabled) return null
        // The volatile field is read once so both lookups below use the same map.
        val snapshots = this.snapshots
        val key = adKey(adUnitId, view)
        snapshots[key]?.let { return it }

        // A banner is stored under a per-view key, so a bare ad unit id finds nothing there.
        // Only an untargeted query falls back to scanning the ads by ad unit.
        if (view != null) return null
        // When several ads share the ad unit, the first in insertion order of activeAds wins.
        return snapshots.values.firstOrNull { it.adUnitId == adUnitId }
    }

    /**
     * Registers a shown ad: records tap and shown state at once, then queues the session change
     * and any page reading.
     */
    @JvmOverloads
    public fun monitorAd(
        adUnitId: String,
        adType: AdQualityAdType,
        adNetworkName: String,
        metadata: Map<String, Any?>? = null,
        forShowingActivity: Activity? = null,
        adView: View? = null,
    ) {
        val config = configProvider
        // UNKNOWN ad types are never monitored.
        if (!config.isEnabled || adType == AdQualityAdType.UNKNOWN) return

        // A banner is only monitored when banner monitoring or auto-redirect detection is on.
        if (adType != AdQualityAdType.BANNER || config.isBannerMonitoringEnabled || config.isAutoRedirectDetectionEnabled) {
            hasMonitoredAnAd = true
            (forShowingActivity ?: adView?.context)?.let { setupMonitoring(it) }
            logger.debug("ad quality monitoring ad ad_unit=%s ad_type=%s", adUnitId, adType.name)

            val now = now()
            // Drawn on the caller thread before queueing, so ids increase in call order.
            val creativeId = creativeIds.incrementAndGet()
            val isBanner = adType == AdQualityAdType.BANNER

            // For example, ad unit "b1" with a view whose identity hash is 42 gives the key
            // "b1#42"; without a view the key is just "b1".
            val key = adKey(adUnitId, if (isBanner) adView else null)
            if (isBanner && adView != null) {
                // A fresh or reloaded view starts untapped.
                synchronized(clickLock) { tappedBanners.remove(key) }
                // Tracking the view touches views and the main-thread maps, so it runs on the main
                // thread.
                onMain { trackBannerView(adView, key) }
            } else if (!isBanner) {
                // Marked here, before any queued task, so the main-thread check further down still
                // sees it unless the ad was closed meanwhile.
                synchronized(clickLock) { fullscreenAdsShown.add(key) }
            }

            // A banner without banner monitoring takes the auto-redirect-only path below.
            if (!isBanner || config.isBannerMonitoringEnabled) {
                // All state mutation happens on the processing executor, in the order ads are monitored.
                onProcessing {
                    if (isBanner) {
                        // An untargeted banner whose ad unit is already tracked adds nothing.
                        if (adView == null &&
                            activeAds.values.any { it.adUnitId == adUnitId && it.adType == AdQualityAdType.BANNER }
                        ) {
                            return@onProcessing
                        }
                        // The session already under this key, if any, is the one this load
                        // replaces.
                        val refreshed = activeAds[key]
                        if (refreshed != null && config.isBannerRefreshEventsEnabled) {
                            // With refresh events on, the old session is finalized and reported
                            // before the new one takes its key.
                            finalizeAdSession(key, refreshed, now)
                        }
                    }

                    // A banner refreshing under the same key keeps its session unless refresh events are on.
                    if (!isBanner || activeAds[key] == null || config.isBannerRefreshEventsEnabled) {
                        // A new session starts with the current time, which finalizeAdSession
                        // later uses for the duration.
                        activeAds[key] = AdQualityInfo(adUnitId, adType, adNetworkName, metadata, now)
                        creativesOfSession[key] = LinkedHashSet()
                    }
                    // On a kept banner session the ids accumulate, so reads from the earlier and
                    // the new creative are both accepted.
                    creativesOfSession[key]?.add(creativeId)

                    if (adType.isFullscreen && config.isWebViewMonitoringEnabled) {
                        // Only once this ad is shown, and on the main thread, where its view tree is alive.
                        onMain {
                            // A recordAdClosed that ran before this main-thread task removed the
                            // key, so a closed ad is not read.
                            val shown = synchronized(clickLock) { key in fullscreenAdsShown }
                            if (shown) readFullscreenPages(key, creativeId, forShowingActivity)
                        }
                    }
                    if (isBanner && adView != null && config.isBannerWebViewMonitoringEnabled) {
                        // Only a banner with a view has a WebView to read.
                        onMain { readBannerPage(key, creativeId, adView) }
                    }
                }
                // The monitored paths end here, so the redirect-only path below runs only for
                // banners without banner monitoring.
                return
            }
            if (adView != null) {
                // Auto-redirect only mode: watch the banner, record no ad.
                onProcessing {
                    // Stored apart from activeAds, so it feeds the auto-redirect report but has no
                    // snapshot or session.
                    redirectOnlyBanners[key] = AdQualityInfo(adUnitId, adType, adNetworkName, metadata, now)
                }
            }
        }
    }

    /**
     * Reads the winning bid of a mediated ad for the advertised app and records it on the ad's
     * session.
     */
    @JvmOverloads
    public fun recordMediationAd(bid: Any, adUnitId: String, adView: View? = null) {
        val config = configProvider
        if (!config.isEnabled) return
        // A banner's bid is only read when banner monitoring and its network signals are on.
        if (adView != null && (!config.isBannerMonitoringEnabled || !config.isBannerAdNetworkSignalsEnabled)) return
        val key = adKey(adUnitId, adView)
        onProcessing {
            // A bid for an ad with no active session is dropped.
            val info = activeAds[key] ?: return@onProcessing
            val response = MediationAds.INSTANCE.bidResponse(bid) ?: return@onProcessing
            // Only a bid naming exactly one app other than the host's identifies the advertised app.
            val storeId = (AdResponseApps.INSTANCE.extract(response) - hostAppIds).singleOrNull() ?: return@onProcessing
            storeAppIdAndFireEvent(storeId, "Ad_Response", info)
        }
    }

    /**
     * Main thread only; records the view under its key and attaches the touch probe and focus
     * watcher.
     */
    private fun trackBannerView(view: View, key: String) {
        bannerViews[key] = WeakReference(view)
        // Posted, so the probe attaches after the current main-thread work and only if the key
        // still holds this view.
        main.post {
            // The view may have been replaced under this key meanwhile.
            if (bannerViews[key]?.get() === view) BannerTouchProbe.Companion.attach(view) { recordBannerTouch(view) }
        }
        // A key whose view was replaced gets a new focus watcher.
        if (focusWatchers[key]?.first?.get() !== view) {
            // The previous watcher is detached before a new one is made, so one view does not keep
            // two listeners.
            focusWatchers.remove(key)?.unobserve()
            val watcher = BannerFocusWatcher(this)
            view.addOnAttachStateChangeListener(watcher)
            // The attach listener fires only on later attaches, so an already attached view is
            // reported to it by hand.
            if (view.isAttachedToWindow) watcher.onViewAttachedToWindow(view)
            focusWatchers[key] = Pair(WeakReference(view), watcher)
        }
    }

    /**
     * Undoes what trackBannerView set up; a view that was already collected has nothing left to
     * remove.
     */
    private fun Pair<WeakReference<View>, BannerFocusWatcher>.unobserve() {
        val (reference, watcher) = this
        val view = reference.get() ?: return
        view.removeOnAttachStateChangeListener(watcher)
        // An attached view gets the detach callback, so the watcher does not stay in its attached
        // state.
        if (view.isAttachedToWindow) watcher.onViewDetachedFromWindow(view)
    }

    /**
     * Called from the touch probe on the main thread; marks every key holding this view as tapped.
     */
    private fun recordBannerTouch(view: View) {
        // A view can live under several keys, a touch records them all.
        val keys = bannerViews.filter { it.value.get() === view }.keys
        if (keys.isEmpty()) return

        synchronized(clickLock) {
            tappedBanners.addAll(keys)
        }
    }

    /**
     * The keys of the banners on screen, or none while a fullscreen ad is shown or one of those banners was tapped.
     *
     * **Main thread only.**
     */
    private fun untappedBannersOnScreen(): List<String> {
        // Off unless both monitoring and auto-redirect detection are enabled.
        val config = configProvider
        if (!(config.isEnabled && config.isAutoRedirectDetectionEnabled)) return emptyList()

        // The on-screen test runs outside the lock since it only reads views on this thread.
        val onScreen = bannerViews.filter { val view = it.value.get(); view != null && view.isOnScreen() }.keys
        synchronized(clickLock) {
            if (fullscreenAdsShown.isNotEmpty()) return emptyList()
            if (onScreen.any { it in tappedBanners }) return emptyList()
            return onScreen.toList()
        }
    }

    private fun View.isOnScreen(): Boolean {
        // Detached, hidden or unfocused windows never count as on screen.
        if (!isAttachedToWindow || !isShown || !hasWindowFocus()) return false
        // A nearly transparent view or ancestor hides the banner.
        var current: View? = this
        while (current != null) {
            if (current.alpha < 0.01f) return false
            current = current.parent as? View
        }
        // Returns false when the view is clipped out of view entirely.
        return getGlobalVisibleRect(Rect())
    }

    /**
     * Main thread only; returns false only when an untapped banner is on screen and the filter
     * flags the link, and queues an auto-redirect report either way.
     */
    private fun allowNavigation(url: String, app: String?): Boolean {
        val keys = untappedBannersOnScreen()
        if (keys.isEmpty()) return true

        // The query is removed before filtering and reporting.
        val link = AdLinks.withoutQuery(url)
        val suspect = redirectFilter.blocks(link, configProvider)
        onProcessing {
            val type = AdLinks.navigationType(url)
            // The keys were taken on the main thread; an ad closed since then has no entry and is
            // dropped here.
            val snapshots = keys.mapNotNull { activeAds[it] ?: redirectOnlyBanners[it] }
                .filter { it.adType == AdQualityAdType.BANNER }

            // No report when none of the keys still names a banner.
            if (snapshots.isEmpty()) return@onProcessing
            // Placements and network names are deduplicated and sorted, and empty network names
            // are left out.
            analytics.fireAutoRedirect(
                snapshots.mapNotNull { it.metadata?.get("placement") as? String }.toSortedSet().toList(),
                snapshots.map { it.networkName }.filter { it.isNotEmpty() }.toSortedSet().toList(),
                type,
                app,
                link,
                suspect,
            )
        }
        return !suspect
    }

    /**
     * Called by the activity-start hook; true lets the activity start and false stops it.
     */
    public fun onActivityStart(intent: Intent): Boolean {
        val config = configProvider
        if (!config.isEnabled) return true
        // An intent without a data URI is never checked or attributed.
        val data = intent.dataString ?: return true

        // The app's own activities are never ad navigation.
        val own = ownPackage
        if (own != null) {
            // An intent aimed at the app's own package passes without attribution.
            if (intent.component?.packageName == own || intent.`package` == own) return true
        }
        val app = AdLinks.playStoreApp(data)
        // A store link to the app itself is not an ad navigation either.
        if (app != null && app == own) return true

        if (app != null) {
            // Any failure while reading the extra counts as false.
            val overlay = runCatching { intent.getBooleanExtra("overlay", false) }.getOrDefault(false)
            // An inline install is handled as an overlay: it is never blocked and never counted as
            // an external navigation.
            if (AdLinks.isInlineInstall(data, overlay)) {
                if (config.isOverlayMonitoringEnabled) {
                    onProcessing { handleOverlayPresentation(app) }
                }
                return true
            }
        }
        if (config.isExternalNavigationMonitoringEnabled) {
            // The redirect check reads views, so off the main thread the navigation is allowed
            // without one but is still attributed below.
            if (!main.isCurrent) {
                if (config.isAutoRedirectDetectionEnabled) {
                    logger.debug("ad quality auto-redirect check skipped reason=OFF_MAIN_THREAD")
                }
            } else if (!allowNavigation(data, app)) {
                logger.info("ad quality blocked an auto-redirect")
                return false
            }
            // Only a link that names a store app is credited to ads.
            if (app != null) {
                onProcessing { handleExternalNavigation(app) }
            }
        }
        return true
    }

    /**
     * Clears every tap mark, so on-screen banners again count as untapped for the redirect check.
     */
    public fun endClick() {
        synchronized(clickLock) { tappedBanners.clear() }
    }

    /**
     * Runs the task inline when already on the main thread, otherwise posts it, so the task may
     * run before or after the caller returns.
     */
    private fun onMain(task: () -> Unit) {
        if (main.isCurrent) {
            task()
            return
        }
        main.post(task)
    }

    /**
     * Every state change goes through here, so tasks run in submission order on the one processing
     * thread.
     */
    private fun onProcessing(task: () -> Unit) {
        processing.execute {
            try {
                task()
            } catch (error: Throwable) {
                // A failing task is logged by its error class only, and the snapshots below are
                // still rebuilt.
                logger.error("ad quality processing failed error=%s", error.javaClass.simpleName)
            }
            // Rebuild the read snapshots on the same executor, which orders their writes after every earlier mutation of
            // activeAds — the getters read them from other threads.
            snapshots = activeAds.mapValues { it.value.snapshot() }
        }
    }

    /**
     * Processing executor only; picks the ads a store navigation is credited to.
     */
    private fun adsForGlobalAttribution(): List<AdQualityInfo> {
        // Fullscreen ads take the credit; without one, the tapped banners do.
        val fullscreen = fullscreenAds
        // For example, with one fullscreen ad and one tapped banner active, only the fullscreen ad
        // is credited.
        if (fullscreen.isNotEmpty()) return fullscreen

        // With no fullscreen ad and no tapped banner the list is empty and nothing is credited.
        val tapped = activeAds.filter { (key, ad) -> ad.adType == AdQualityAdType.BANNER && isTapped(key) }
        return tapped.values.toList()
    }

    private fun isTapped(key: String) = synchronized(clickLock) { key in tappedBanners }

    private val fullscreenAds: List<AdQualityInfo>
        get() = activeAds.values.filter { it.adType.isFullscreen }

    /**
     * Processing executor only; turns a page reader's JSON report into advertiser and app records
     * for the session.
     */
    private fun handlePageResult(key: String, creativeId: Long, json: String) {
        val activeAd = activeAds[key] ?: return
        // A result from a creative that is no longer part of the session is ignored.
        if (creativesOfSession[key]?.contains(creativeId) != true) return

        // Cap the decoded page, and skip one that names neither an app nor a click link.
        val page = WebViewPages.INSTANCE.decodeJsonString(json)?.take(MAX_PAGE_CONTENT) ?: return
        val destinations = AdLinks.parseAppIds(page, configProvider, hostAppIds)
        if (destinations.isEmpty() && AdLinks.clickLink(page) == null) return
        logger.debug("ad quality page read key=%s apps=%d", key, destinations.size)
        // The advertiser link is recorded before the apps, whether or not any app was found.
        recordAdvertiserLink(page, activeAd)
        for ((store, app) in destinations) {
            storeAppIdAndFireEvent(store, app, activeAd)
        }
    }

    /**
     * Sets the advertiser link and domain only once per session; the first qualifying page wins.
     */
    private fun recordAdvertiserLink(page: String, activeAd: AdQualityInfo) {
        if (!configProvider.isAdvertiserReportingEnabled || activeAd.advertiserLink != null) return
        val click = AdLinks.clickLink(page) ?: return
        // Only web links are reported, without their query; a store link reports no domain.
        val destination = AdLinks.destination(click)
        // A link without a colon gives an empty scheme and is rejected below.
        val scheme = destination.substringBefore(':', "").lowercase()
        if (scheme != "http" && scheme != "https") return
        // Stored without its query and cut to 256 characters.
        activeAd.advertiserLink = AdLinks.withoutQuery(destination).take(256)
        if (AdLinks.playStoreApp(destination) == null) {
            activeAd.advertiserDomain = AdLinks.host(destination)
        }
    }

    /**
     * Ends the session under the closed ad's key, or every session of the ad unit when no such key
     * exists and no view is given.
     */
    @JvmOverloads
    public fun recordAdClosed(adUnitId: String, adView: View? = null) {
        // Nothing has been monitored, so there is nothing to close.
        if (!hasMonitoredAnAd) return
        val key = adKey(adUnitId, adView)
        // Cleared at once on the caller thread, so redirect checks and a pending fullscreen page
        // read see the ad as gone.
        synchronized(clickLock) {
            tappedBanners.remove(key)
            fullscreenAdsShown.remove(key)
        }

        // Watchers and listeners live on the main thread, so they are stopped there.
        onMain {
            stopFullscreenPages(key)
            untrackBannerViews(adUnitId, adView)
        }

        // Taken at the call, so the session duration excludes time spent waiting in the queue.
        val now = now()
        onProcessing {
            // Only the closed view's instance disarms; without a view, every banner of the ad unit does.
            if (adView != null) {
                redirectOnlyBanners.remove(key)
            } else {
                redirectOnlyBanners.entries.removeAll { it.value.adUnitId == adUnitId }
            }
            // For example, closing "b1" with no view while only "b1#42" is active ends "b1#42" and
            // every other session of ad unit "b1".
            val keys = if (activeAds[key] == null && adView == null) {
                activeAds.filterValues { it.adUnitId == adUnitId }.keys.toList()
            } else {
                listOf(key)
            }
            for (ended in keys) {
                val activeAd = activeAds.remove(ended) ?: continue
                creativesOfSession.remove(ended)
                synchronized(clickLock) { tappedBanners.remove(ended) }
                // A session closed while monitoring is disabled is removed without being reported.
                if (configProvider.isEnabled) finalizeAdSession(ended, activeAd, now)
            }
        }
    }

    /**
     * Stops watching a closed banner's view, or every view of the ad unit when no view is given.
     */
    private fun untrackBannerViews(adUnitId: String, view: View?) {
        // Main thread only.
        val key = adKey(adUnitId, view)
        val doomed = if (view != null) {
            bannerViews.keys.filter { it == key }
        } else {
            // Matches only the per-view keys "adUnitId#...", not an untargeted key equal to the ad
            // unit id.
            bannerViews.keys.filter { it.startsWith("$adUnitId#") }
        }
        doomed.forEach { doomedKey ->
            bannerViews.remove(doomedKey)
            bannerWatchers.remove(doomedKey)?.stop()
            focusWatchers.remove(doomedKey)?.unobserve()
        }
    }

    /**
     * Sets the session's duration in seconds, then reports its summary if enabled.
     */
    private fun finalizeAdSession(key: String, info: AdQualityInfo, endTime: Long) {
        // For example, a timestamp of 1000 and an end time of 4500 give 3.5.
        info.duration = (endTime - info.timestamp) / 1000.0
        if (configProvider.isAnalyticsQualitySummaryEnabled) {
            analytics.fireQualitySummary(info)
        }
        logger.debug("ad quality session ended key=%s", key)
    }

    /**
     * Main thread only; reads the fullscreen ad's pages from the activity that hosts it.
     */
    private fun readFullscreenPages(key: String, creativeId: Long, forShowingActivity: Activity?) {
        // A second read for the same key replaces the first rather than running beside it.
        stopFullscreenPages(key)

        fun watch(activity: Activity) {
            // An activity without a window gives no view tree and is not read.
            val root = activity.window?.decorView ?: return
            logger.debug("ad quality reading pages key=%s activity=%s", key, activity.javaClass.name)
            val watcher = FullscreenPageWatcher(root, this::pageScript) { json ->
                onProcessing { handlePageResult(key, creativeId, json) }
            }
            watcher.start()
            fullscreenWatchers[key] = watcher
        }

        // The ad plays in an activity above the one that showed it; watch that one at once if it is already resumed.
        val foreground = activityTracker.topResumed()
        // The activity that showed the ad is never the one read.
        if (foreground != null && foreground !== forShowingActivity) {
            watch(foreground)
            return
        }
        // Otherwise wait for another activity to resume.
        val onResume = { resumed: Activity ->
            if (resumed !== forShowingActivity) {
                pendingAdActivities.remove(key)?.let { activityTracker.removeResumeListener(it) }
                watch(resumed)
            }
        }
        pendingAdActivities[key] = onResume
        activityTracker.addResumeListener(onResume)
    }

    /**
     * Stops the key's reader and any listener still waiting for an activity; missing entries are
     * skipped.
     */
    private fun stopFullscreenPages(key: String) {
        fullscreenWatchers.remove(key)?.stop()
        pendingAdActivities.remove(key)?.let { activityTracker.removeResumeListener(it) }
    }

    /** The script that reports a page's links: the configured one unless it is empty. */
    public fun pageScript(): String =
        configProvider.urlExtractionScript.ifEmpty {
            "\n(function() {\n    var urls = [];\n    var click = null, clickArea = 0;\n    var frames = 0;\n    var storePattern = /(?:play\\.google\\.com(?:\\/|%2F)store(?:\\/|%2F)apps(?:\\/|%2F)details|market(?::|%3A)(?:\\/|%2F){2}details|intent(?::|%3A)(?:\\/|%2F){2}details)(?:\\?|%3F)[^\"'\\s<>|]*/gi;\n    var packagePattern = /package_?name(?:\\\\?[\"']|&quot;)?\\s*[:=]\\s*(?:\\\\?[\"']|&quot;)[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+/gi;\n    // Templates keep their campaign, store link included, in plain data on window rather than in\n    // the markup. Only data properties are read, at every depth, so no getter or toJSON of the\n    // creative's runs (a Proxy's own traps still do). The walk is bounded by what it visits, not by\n    // what it keeps: a playable can hold a wasm heap or an asset map in a global, so binary buffers\n    // are skipped, each object or array is read up to 1000 entries and 8 levels deep, 5000 values in\n    // all, and long strings (inlined images) are cut. Only string values are kept, as \"key\":\"value\".\n    var globalsRead = 0, globalsBudget = 2000000;\n    function stringPairs(value) {\n        var pairs = [], visits = 5000, seen = new Set();\n        function walk(key, item, depth) {\n            if (--visits < 0) { return; }\n            if (typeof item === 'string') {\n                pairs.push(JSON.stringify(key) + ':' + JSON.stringify(item.length > 20000 ? item.slice(0, 20000) : item));\n                return;\n            }\n            if (item === null || typeof item !== 'object' || depth > 8) { return; }\n            if (ArrayBuffer.isView(item) || item instanceof ArrayBuffer) { return; }\n            if (typeof Node !== 'undefined' && item instanceof Node) { return; }\n            if (seen.has(item)) { return; }\n            seen.add(item);\n            var keys;\n            if (Array.isArray(item)) {\n                keys = [];\n                for (var k = 0; k < item.length && k < 1000; k++) { keys.push(String(k)); }\n            } else {\n                keys = Object.keys(item);\n            }\n            for (var i = 0; i < keys.length && i < 1000 && visits > 0; i++) {\n                var d;\n                try { d = Object.getOwnPropertyDescriptor(item, keys[i]); } catch (e) { continue; }\n                if (d && 'value' in d) { walk(keys[i], d.value, depth + 1); }\n            }\n        }\n        walk('', value, 0);\n        return pairs.join(',');\n    }\n    function readGlobals(view) {\n        if (!view) { return; }\n        var names = [];\n        try { names = Object.getOwnPropertyNames(view); } catch (e) { return; }\n        for (var i = 0; i < names.length && globalsRead < 300 && globalsBudget > 0; i++) {\n            // Any read can throw, a cross-origin frame's window among them; one property never stops the rest.\n            try {\n                var d = Object.getOwnPropertyDescriptor(view, names[i]);\n                if (!d || !('value' in d)) { continue; }\n                var v = d.value;\n                if (v === null || v === view || (typeof v !== 'object' && typeof v !== 'string')) { continue; }\n                var text = typeof v === 'string' ? v : stringPairs(v);\n                globalsRead++;\n                if (!text || text.length < 20) { continue; }\n                if (text.length > 200000) { text = text.slice(0, 200000); }\n                globalsBudget -= text.length;\n                var store = text.replace(/\\\\\\//g, '/').match(storePattern) || [];\n                for (var j = 0; j < store.length && j < 20; j++) { urls.push('STORE: ' + store[j]); }\n                var packages = text.match(packagePattern) || [];\n                for (var j = 0; j < packages.length && j < 20; j++) { urls.push('PACKAGE: ' + packages[j]); }\n            } catch (e) {}\n        }\n    }\n    function read(doc, depth) {\n        var links = doc.getElementsByTagName('a');\n        for (var i = 0; i < links.length; i++) {\n            var href = links[i].href;\n            if (!href) { continue; }\n            if (i < 100) { urls.push('LINK: ' + href); }\n            var box = links[i].getBoundingClientRect();\n            var area = box.width * box.height;\n            if (area > clickArea) { click = href; clickArea = area; }\n        }\n        var scripts = doc.getElementsByTagName('script');\n        for (var i = 0; i < scripts.length; i++) {\n            if (scripts[i].src && i < 50) { urls.push('SCRIPT: ' + scripts[i].src); }\n        }\n        var html = doc.documentElement ? doc.documentElement.outerHTML : '';\n        if (html.length > 2000000) { html = html.slice(0, 2000000); }\n        var store = html.match(storePattern) || [];\n        for (var i = 0; i < store.length && i < 50; i++) { urls.push('STORE: ' + store[i]); }\n        var packages = html.match(packagePattern) || [];\n        for (var i = 0; i < packages.length && i < 50; i++) { urls.push('PACKAGE: ' + packages[i]); }\n        readGlobals(doc.defaultView);\n        var iframes = doc.getElementsByTagName('iframe');\n        for (var i = 0; i < iframes.length; i++) {\n            if (iframes[i].src && i < 50) { urls.push('IFRAME: ' + iframes[i].src); }\n            if (depth >= 3 || ++frames > 20) { continue; }\n            var inner = null;\n            try { inner = iframes[i].contentDocument; } catch (e) {}\n            if (inner) { read(inner, depth + 1); }\n        }\n    }\n    read(document, 0);\n    if (click) { urls.unshift('CLICK: ' + click); }\n    var report = urls.join(' | ');\n    return report.length > 0 ? report.slice(0, 65536) : null;\n})();\n"
        }

    /**
     * Main thread only; starts reading the banner's WebView pages for this creative.
     */
    private fun readBannerPage(key: String, creativeId: Long, view: View) {
        // A banner refreshing under the same key gets one reader.
        bannerWatchers.remove(key)?.stop()
        // A view replaced meanwhile is not read.
        if (bannerViews[key]?.get() !== view) return

        // The set of already read WebViews is shared by all banner readers.
        val watcher = BannerPageWatcher(view, readBannerWebViews, this::pageScript) { json ->
            onProcessing { handlePageResult(key, creativeId, json) }
        }
        watcher.start()
        bannerWatchers[key] = watcher
    }

    /**
     * Processing executor only; credits a store install sheet to the ads chosen by
     * adsForGlobalAttribution.
     */
    private fun handleOverlayPresentation(package_: String) {
        logger.debug("ad quality store install sheet app=%s", package_)
        for (ad in adsForGlobalAttribution()) {
            storeAppIdAndFireEvent(package_, "Play_Store_Overlay", ad)
            ad.countOverlayPresentation(package_)
            if (configProvider.isAnalyticsStoreNavigationEnabled) analytics.fireStoreNavigation(package_, "overlay", ad)
        }
    }

    /**
     * Processing executor only; credits a hand-off to an external store to the same ads.
     */
    private fun handleExternalNavigation(package_: String) {
        logger.debug("ad quality store hand-off app=%s", package_)
        for (ad in adsForGlobalAttribution()) {
            storeAppIdAndFireEvent(package_, "External_App_Store_Navigation", ad)
            ad.countExternalNavigation(package_)
            if (configProvider.isAnalyticsStoreNavigationEnabled) analytics.fireStoreNavigation(package_, "external", ad)
        }
    }

    /**
     * Records an advertised app on the ad, the host app's own ids excepted, and reports it when it is new.
     */
    private fun storeAppIdAndFireEvent(storeId: String, eventKey: String, info: AdQualityInfo) {
        // Host ids are skipped before the session is touched, so they are never stored.
        if (storeId in hostAppIds) return

        if (info.storeAppId(storeId, eventKey) && configProvider.isAnalyticsAdvertisedAppFoundEnabled) {
            analytics.fireAdvertisedAppFound(storeId, eventKey, info)
        }
    }

    /**
     * A null handler is wrapped like any other, and takes effect for all later reports.
     */
    public fun setAnalyticsHandler(handler: AdQualityAnalyticsHandler?) {
        analytics = AdQualityAnalytics(handler)
    }

    /**
     * Before setup the hook is left alone; setupMonitoring syncs it then.
     */
    public fun setConfigurationProvider(configProvider: AdQualityConfigurationProvider) {
        this.configProvider = configProvider
        if (isMonitoringSetup) {
            syncActivityStartHook()
        }
    }

    /**
     * Safe to call repeatedly: the one-time registration runs once, and the hook is resynced on
     * every call.
     */
    public fun setupMonitoring(context: Context) {
        // The log line appears only while monitoring was never set up.
        if (!configProvider.isEnabled) {
            if (!isMonitoringSetup) {
                logger.info("ad quality monitoring off reason=disabled")
            }
            return
        }
        // A context without an Application leaves monitoring unset.
        val app = context.applicationContext as? Application ?: return
        if (monitoringSetup.compareAndSet(false, true)) {
            logger.info("ad quality monitoring started")
            ownPackage = app.packageName
            // The host id is added on the processing executor, like every other change to
            // hostAppIds.
            onProcessing { hostAppIds.add(app.packageName) }
            onMain { app.registerActivityLifecycleCallbacks(activityTracker) }
        }
        // Runs on every call, so a later call after a config change still installs or removes the
        // hook.
        syncActivityStartHook()
    }

    // Installs the activity-start hook while store navigation is monitored, removes it otherwise.
    private fun syncActivityStartHook() {
        // The lock makes reading hookRequested and acting on it one step, so concurrent calls
        // never install or remove the hook twice.
        synchronized(hookLock) {
            val config = configProvider
            val wanted = config.isEnabled &&
                (config.isExternalNavigationMonitoringEnabled || config.isOverlayMonitoringEnabled)
            // Nothing is called when the wanted state already matches the last request.
            if (wanted != hookRequested) {
                hookRequested = wanted
                if (wanted) {
                    activityStartHook(this::onActivityStart)
                } else {
                    removeActivityStartHook()
                }
            }
        }
    }

    /**
     * Holds the shared instance and the helpers that do not need instance state.
     */
    companion object {
        /**
         * Pages decoded from a reader are cut to 65,536 characters.
         */
        private const val MAX_PAGE_CONTENT: Int = 64 * 1024

        /**
         * Built on first use, with one processing thread, the Android main thread and wall-clock
         * milliseconds.
         */
        @JvmStatic
        public val shared: AdQualityManager by lazy {
            AdQualityManager(
                Executors.newSingleThreadExecutor(::onProcessingThread),
                MainThread.Android.INSTANCE,
                { System.currentTimeMillis() },
            )
        }

        /**
         * Without a view the key is the ad unit id itself; with one it adds the view's identity
         * hash after "#".
         */
        internal fun adKey(adUnitId: String, adView: View?): String {
            return if (adView == null) adUnitId else "$adUnitId#${System.identityHashCode(adView)}"
        }

        /**
         * Delegates to AdQualityAnalytics to build the reported parameters.
         */
        @JvmStatic
        public fun buildAdQualityParameters(info: AdQualityInfo, platform: String): Map<String, Any> {
            return AdQualityAnalytics.buildQualityParameters(info, platform)
        }

        /**
         * Builds the processing thread: it lowers its own priority to background before running,
         * and as a daemon it does not keep the process alive.
         */
        private fun onProcessingThread(runnable: Runnable): Thread {
            val thread = Thread({
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                runnable.run()
            }, "AdQuality-processing")
            thread.isDaemon = true
            return thread
        }
    }
}
