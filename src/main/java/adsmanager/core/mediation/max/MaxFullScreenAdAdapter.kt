/*
 * Adapts MAX full-screen ads to the IWildFullScreenAd contract. load() suspends until MAX's
 * onAdLoaded or onAdLoadFailed callback resumes the stored continuation. show() hands off to the
 * subclass's showInternal, after which MAX callbacks move showPhase forward and fan events out to
 * the global and per-show listeners. With a creative guard configured, the ad object is wrapped
 * before its first load, a loaded ad can be held until the guard releases it or a deadline fires,
 * and guard blocks are routed by load state and showPhase into load failures, show refusals or
 * cached-ad invalidation. Expired-ad reloads, paid impressions, bid floors and the optional
 * pre-bid all share this state through volatile fields and atomics.
 */
package adsmanager.core.mediation.max

import adsmanager.core.api.AdError
import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdType
import adsmanager.core.api.LogLevel
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.configuration.ImpressionTriggerConfig
import adsmanager.core.configuration.MediationId
import adsmanager.core.internal.DelayedHandle
import adsmanager.core.internal.DelayedRunner
import adsmanager.core.internal.MainThreadDelayedRunner
import adsmanager.core.mediation.CreativeBlock
import adsmanager.core.mediation.CreativeBlockCause
import adsmanager.core.mediation.CreativeBlockStage
import adsmanager.core.mediation.CreativeIncident
import adsmanager.core.mediation.CreativeObserver
import adsmanager.core.mediation.CreativeVerdict
import adsmanager.core.mediation.ExpiredAdReload
import adsmanager.core.mediation.ICreativeGuard
import adsmanager.core.mediation.IWildFullScreenAd
import adsmanager.core.mediation.IWildFullScreenAdListener
import adsmanager.core.mediation.ImpressionTrigger
import adsmanager.core.mediation.WildAdInfo
import adsmanager.core.mediation.aps.ApsBidOutcome
import adsmanager.core.mediation.aps.ApsController
import adsmanager.core.mediation.max.MaxExtensionsKt.getBlockedLoadAdInfo
import adsmanager.core.mediation.max.MaxExtensionsKt.getInternalParams
import adsmanager.core.mediation.max.MaxExtensionsKt.getWildAdInfo
import adsmanager.core.mediation.max.MaxExtensionsKt.toAnalyticsParams
import adsmanager.core.utils.AdResult
import adsmanager.core.utils.WildLogger

import android.app.Activity

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdExpirationListener
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/*
 * Base class for MAX full-screen formats (interstitial, rewarded): loading, bid floors,
 * APS pre-bids, listener fan-out, paid impressions and creative-check blocks.
 */
@Suppress("TooManyFunctions")
abstract class MaxFullScreenAdAdapter(
    override val adUnitConfig: AdUnitConfig,
    override val adType: AdType,
    private val apsController: ApsController? = null,
    private val impressionTriggerConfig: ImpressionTriggerConfig = ImpressionTriggerConfig(),
    private val delayedRunner: DelayedRunner = MainThreadDelayedRunner.INSTANCE,
    /**
     * Treat load failures nobody requested as failed expired-ad reloads.
     */
    val observeExpiredAdReload: Boolean = false,
    /**
     * Let expired-ad reloads update the cached ad: a filled reload replaces it, a failed one
     * drops it, but only while no show (and, for a fill, no load) is in flight.
     */
    private val handleExpiredAdReload: Boolean = false,
    /**
     * When true, isOnScreen follows MAX's own show state (maxIsShowing) instead of the
     * onAdDisplayed/onAdHidden callbacks.
     */
    private val useMaxShowState: Boolean = true,
    private val externalReporters: List<IMaxExternalMediationReporter> = emptyList(),
    private val creativeGuard: ICreativeGuard? = null,
) : IWildFullScreenAd, MaxAdListener, MaxRewardedAdListener, MaxAdRevenueListener, MaxAdExpirationListener {

    /**
     * The ad object registered with the creative guard; blockedByVerdict asks the guard about it,
     * and replaceBlockedAdObject unwatches and clears it.
     */
    @Volatile
    private var watchedAd: Any? = null

    /**
     * Set by latchBlock and cleared only when a new load starts; while it is non-null, isReady is
     * false and show is refused.
     */
    @Volatile
    private var blockedIncident: CreativeIncident? = null

    /**
     * A block that arrived while a requested load was in flight; completeLoad turns it into a
     * failed load instead of a success, and onAdLoadFailed or a new load clears it.
     */
    @Volatile
    private var pendingLoadBlock: CreativeIncident? = null

    /**
     * Set only when a creative guard exists; the next load consumes it on the delayed runner to
     * renew the ad object before loading.
     */
    @Volatile
    private var replacementPending = false

    /**
     * Deferred guard registration queued by watchBeforeFirstLoad, run at most once by
     * prepareAdObjectOnMain before a load.
     */
    @Volatile
    private var pendingWatch: (() -> Unit)? = null

    /**
     * Latest manifest from the guard observer; getLastCreativeAnalysis hands it out once and
     * clears it.
     */
    @Volatile
    private var lastCreativeAnalysis: String? = null

    /**
     * Set only by failBlockedLoad; getLastCreativeBlock returns it once and clears it, and every
     * load resets it.
     */
    @Volatile
    private var lastCreativeBlock: CreativeBlock? = null

    // A loaded ad held until the creative check releases it or its deadline passes.
    class HeldLoad(val ad: MaxAd) {

        /**
         * Cancelled when the release is taken or the hold is dropped, so onLoadDeadline does not
         * also complete the same load.
         */
        var deadline: DelayedHandle? = null
    }

    // At most one load is held at a time.
    private val heldLoad = AtomicReference<HeldLoad?>(null)

    /**
     * Info of the cached, showable ad: set by completeLoad and by filled reloads, cleared by
     * latchBlock and by failed reloads. Listeners receive it in preference to info built from the
     * callback's ad.
     */
    private var adInfo: WildAdInfo? = null
    override var b2bLoadDisabled = false
    /**
     * True from show() or onAdDisplayed until onAdHidden or onAdDisplayFailed.
     */
    private val showing = AtomicBoolean(false)
    /**
     * Allows one load at a time: load sets it with compareAndSet, and completeLoad,
     * failBlockedLoad and onAdLoadFailed clear it.
     */
    private val isLoadingAtomic = AtomicBoolean(false)
    /**
     * Non-null only while a requested load awaits its MAX callback; its presence is also what
     * marks a load or failure as requested.
     */
    var loadContinuation: Continuation<AdResult<WildAdInfo>>? = null
    var globalListener: IWildFullScreenAdListener? = null
    /**
     * Holds the caller of the current show() and is cleared on hide or display failure, while
     * globalListener persists across shows.
     */
    var showListener: IWildFullScreenAdListener? = null
    /**
     * Reset per show and armed on display; its claim() gate lets notifyPaidImpression deliver only
     * when it returns true, whether the revenue callback or the display deadline triggered it.
     */
    private val impressionTrigger =
        ImpressionTrigger(
            impressionTriggerConfig,
            delayedRunner,
        )

    // Where the current show stands; decides how a creative block is surfaced.
    @Volatile
    private var showPhase = ShowPhase.NONE

    /**
     * Decides how a guard block surfaces. If a requested load is running and either the previous
     * show has not ended or a release is held, the block is parked for completeLoad. Otherwise
     * showPhase decides: a presenting or on-screen show gets a SHOW or DISPLAY block, a cached ad
     * with no show is latched and reported as CACHED, and after a closed or failed show the block
     * is only logged.
     */
    private fun routeCreativeBlock(incident: CreativeIncident) {
        // Example: load keeps an ended phase, so a block arriving after a closed show but before
        // any release is held falls to the CLOSED branch and is only logged; once a release is
        // held, the same block is parked instead.
        if (loadContinuation != null && (!showPhase.ended || heldLoad.get() != null)) {
            pendingLoadBlock = incident
            return
        }
        when (showPhase) {
            ShowPhase.PRESENTING -> {
                showListener?.onCreativeBlocked(CreativeBlock(CreativeBlockStage.SHOW, incident), adInfo)
            }

            ShowPhase.ON_SCREEN -> {
                showListener?.onCreativeBlocked(CreativeBlock(CreativeBlockStage.DISPLAY, incident), adInfo)
            }

            // With no show, a block can only concern the cached ad; without cached info there is
            // nothing to invalidate.
            ShowPhase.NONE -> {
                val info = adInfo
                if (info != null) {
                    // Latching before notifying means a show racing the listener call already
                    // meets the block.
                    latchBlock(incident)
                    WildLogger.log(
                        "[Cache] cached ad blocked by appharbr ad_type=$adType ad_unit=${adUnitConfig.adUnitId}",
                        LogLevel.INFO,
                    )
                    globalListener?.onCreativeBlocked(CreativeBlock(CreativeBlockStage.CACHED, incident), info)
                } else if (WildLogger.isLoggable(LogLevel.DEBUG)) {
                    WildLogger.log(
                        "[Mediation] appharbr block ignored ad_type=$adType ad_unit=${adUnitConfig.adUnitId} show_phase=$showPhase",
                        LogLevel.DEBUG,
                    )
                }
            }

            ShowPhase.CLOSED, ShowPhase.FAILED -> {
                if (WildLogger.isLoggable(LogLevel.DEBUG)) {
                    WildLogger.log(
                        "[Mediation] appharbr block ignored ad_type=$adType ad_unit=${adUnitConfig.adUnitId} show_phase=$showPhase",
                        LogLevel.DEBUG,
                    )
                }
            }
        }
    }

    // A blocked ad must never become showable later: clear the info too, so any show
    // attempt falls into the blocked guard instead of presenting real creative.
    private fun latchBlock(incident: CreativeIncident) {
        blockedIncident = incident
        adInfo = null
        // Queues renewal of the ad object so the next load does not reuse the blocked one.
        scheduleAdObjectReplacement()
    }

    /**
     * Without a guard nothing watched the ad object, so no renewal is queued.
     */
    private fun scheduleAdObjectReplacement() {
        if (creativeGuard == null) return
        replacementPending = true
    }

    /**
     * Runs the queued renewal and deferred watch on the delayed runner, suspending the load until
     * they finish; returns at once when neither is pending.
     */
    private suspend fun prepareAdObjectOnMain() {
        if (!replacementPending && pendingWatch == null) return
        suspendCoroutine<Unit> { cont ->
            delayedRunner.post {
                try {
                    replaceBlockedAdObject()
                    // replaceBlockedAdObject clears pendingWatch when it renews the object, so
                    // this runs only if a watch is still queued after that step.
                    pendingWatch?.let {
                        // Cleared before the call so the same registration cannot run twice.
                        pendingWatch = null
                        it()
                    }
                } finally {
                    // In finally so the suspended load is resumed even if either step throws.
                    cont.resume(Unit)
                }
            }
        }
    }

    /**
     * Renews the ad object only when a replacement is queued: unwatches the old object, drops the
     * watched reference and any queued watch, then asks the subclass for a fresh object.
     */
    private fun replaceBlockedAdObject() {
        if (!replacementPending) return
        replacementPending = false
        watchedAd?.let { creativeGuard?.unwatch(adType, it) }
        watchedAd = null
        pendingWatch = null
        replaceAdObject()
        if (WildLogger.isLoggable(LogLevel.DEBUG)) {
            WildLogger.log("[Load] blocked ad object renewed ad_type=$adType ad_unit=${adUnitConfig.adUnitId}", LogLevel.DEBUG)
        }
    }

    /**
     * Asks the guard for its verdict on the watched ad; BLOCKED is latched as BLOCKED_BEFORE_SHOW,
     * so later checks hit blockedIncident directly. Returns null when there is no watched ad, no
     * guard or no block.
     */
    private fun blockedByVerdict(): CreativeIncident? {
        val ad = watchedAd ?: return null
        if (creativeGuard?.verdict(adType, ad) != CreativeVerdict.BLOCKED) return null
        return CreativeIncident.BLOCKED_BEFORE_SHOW.also { latchBlock(it) }
    }

    @Volatile
    private var lastApsBidOutcome: ApsBidOutcome? = null

    /**
     * Set by disableAutoRetries and never reset by the code here.
     */
    @Volatile
    private var autoRetriesDisabledState = false

    override val autoRetriesDisabled: Boolean
        get() = autoRetriesDisabledState

    /**
     * Floors for the load in progress, copied into the loaded ad's info and cleared after a load
     * completes or is blocked.
     */
    var currentlyLoadingEcpmBase: Double? = null
    var currentlyLoadingBidFloor: Double? = null
    /**
     * Collects every floor set since the last clear; for example, setBidFloor(1.0, 0.8) then
     * setBidFloor(1.0, 0.6) leaves [0.8, 0.6].
     */
    var currentlyLoadingBidFloorHistory: MutableList<Double>? = null

    /**
     * Starts the MAX load; the result must come back through onAdLoaded or onAdLoadFailed, which
     * resume the continuation stored by load.
     */
    abstract fun loadInternal()

    abstract fun showInternal(
        adUnitId: String,
        activity: Activity,
    )

    /**
     * Called on the delayed runner when a blocked ad object must be renewed before the next load.
     */
    abstract fun replaceAdObject()

    abstract fun isSdkAdReady(): Boolean

    /**
     * Read by isOnScreen when useMaxShowState is on, and by canLoad.
     */
    abstract fun maxIsShowing(): Boolean

    /**
     * Whether MAX still holds a loaded ad for this slot; an unrequested load failure is then
     * ignored.
     */
    abstract fun maxHoldsAd(): Boolean

    /** Applies the floor parameter value to the MAX ad object. */
    abstract fun pushBidFloor(floorParameterValue: String?)

    /** Turns off MAX's automatic load retries. */
    abstract fun pushStopRetries()

    /**
     * The report calls go through the each wrapper, so an exception from a reporter is logged and
     * never breaks the load flow.
     */
    abstract fun reportRequest(
        reporter: IMaxExternalMediationReporter,
        bidFloor: Double?,
    )

    abstract fun reportLoaded(
        reporter: IMaxExternalMediationReporter,
        ad: MaxAd,
    )

    abstract fun reportFailed(
        reporter: IMaxExternalMediationReporter,
        error: MaxError,
    )

    /**
     * NONE means no show is tracked. PRESENTING runs from show() until onAdDisplayed, and
     * ON_SCREEN lasts until onAdHidden (CLOSED) or onAdDisplayFailed (FAILED). Ended phases remain
     * until forgetEndedShow runs.
     */
    enum class ShowPhase {
        NONE,
        PRESENTING,
        ON_SCREEN,
        CLOSED,
        FAILED;

        // the show flow reached a terminal callback
        val ended get() = this == CLOSED || this == FAILED
    }

    /**
     * Non-null only between onAdDisplayed and onAdHidden or onAdDisplayFailed.
     */
    override fun displayedAd(): Any? = displayedAd

    /**
     * A latched block keeps this false even while MAX still reports the ad as ready.
     */
    final override fun isReady(): Boolean =
        !isLoading() && blockedIncident == null && isSdkAdReady()

    override fun isBeingShown() = showing.get()

    final override fun isLoading() = isLoadingAtomic.get()

    /**
     * For example, with useMaxShowState on, the result is false during a load even if MAX reports
     * a show in progress.
     */
    override fun isOnScreen(): Boolean = if (useMaxShowState) !isLoading() && maxIsShowing() else isBeingShown()

    /**
     * During a load, the pending floor wins; otherwise the cached ad's floor is used, or null.
     */
    override fun getCurrentBidFloor(): Double? = currentlyLoadingBidFloor ?: getAdInfo()?.bidFloor

    override val canLoad: Boolean
        get() = !isLoading() && !maxIsShowing()

    /**
     * The first argument is stored as the eCPM base and the second as the floor. Unlike
     * setProviderBidFloor, this does not push the floor to MAX or disable retries.
     */
    override fun setBidFloor(
        bidFloor: Double,
        ecpmFloor: Double,
    ) {
        currentlyLoadingEcpmBase = bidFloor
        currentlyLoadingBidFloor = ecpmFloor
        currentlyLoadingBidFloorHistory = (currentlyLoadingBidFloorHistory ?: mutableListOf()).apply {
            add(ecpmFloor)
        }
    }

    /**
     * Clears the eCPM base and always disables auto retries. A null floor adds nothing to the
     * history and pushes a null parameter.
     */
    override fun setProviderBidFloor(floor: Double?) {
        currentlyLoadingEcpmBase = null
        currentlyLoadingBidFloor = floor
        floor?.let {
            currentlyLoadingBidFloorHistory = (currentlyLoadingBidFloorHistory ?: mutableListOf()).apply {
                add(it)
            }
        }
        pushBidFloor(floor?.let(MaxMediationAdapter.Companion::floorParameterValue))
        disableAutoRetries()
    }

    override fun getLastApsBidOutcome(): ApsBidOutcome? = lastApsBidOutcome

    override fun getLastCreativeBlock(): CreativeBlock? {
        val block = lastCreativeBlock
        lastCreativeBlock = null
        return block
    }

    override fun getLastCreativeAnalysis(): String? {
        val manifest = lastCreativeAnalysis
        lastCreativeAnalysis = null
        return manifest
    }

    /**
     * Checks the latched block first and then the guard's verdict. When blocked, it reports a
     * SHOW-stage block to the caller and the global listener, then a display failure to the caller
     * only, and returns true so show stops.
     */
    private fun refuseBlockedCreative(listener: IWildFullScreenAdListener): Boolean {
        // Read before blockedByVerdict, because latching clears adInfo and the real info would be
        // lost.
        val cachedInfo = adInfo
        val incident = blockedIncident ?: blockedByVerdict() ?: return false
        // Minimal info for when no ad is cached.
        val info = cachedInfo ?: WildAdInfo(MediationId.MAX, adUnitId = adUnitConfig.adUnitId, adType = adType)
        val block = CreativeBlock(CreativeBlockStage.SHOW, incident)
        listener.onCreativeBlocked(block, info)
        globalListener?.onCreativeBlocked(block, info)
        listener.onAdDisplayFailed(
            adsmanager.core.api.AdError.AdPresentationFailed(BLOCKED_ON_SHOW_MESSAGE),
            info,
        )
        return true
    }

    override fun setBeingShown(state: Boolean) {
        showing.set(state)
    }

    override fun getLastLoadError(): AdError? = lastLoadError
    /**
     * Written by load from its result (null on success) and by failed reloads that act on the
     * cache.
     */
    private var lastLoadError: AdError? = null

    override fun getAdInfo(): WildAdInfo? = adInfo

    override fun getRevenue(): Double = getAdInfo()?.revenue ?: 0.0

    fun disableAutoRetries() {
        autoRetriesDisabledState = true
        pushStopRetries()
    }

    override fun setListener(listener: IWildFullScreenAdListener) {
        globalListener = listener
    }

    override fun removeListener() {
        globalListener = null
    }

    /**
     * A second concurrent call fails with LoadCanceled and leaves the running load untouched.
     */
    override suspend fun load(): AdResult<WildAdInfo> {
        if (!isLoadingAtomic.compareAndSet(false, true)) {
            return AdResult.failure(AdError.LoadCanceled())
        }
        // Runs before suspending, so the subclass loads the renewed and watched object.
        prepareAdObjectOnMain()
        return suspendCoroutine<AdResult<WildAdInfo>> {
            // Drop a release still held for an earlier load.
            dropHeldLoad()
            // The MAX callbacks look up the continuation, so it must be stored before loadInternal
            // starts the load.
            loadContinuation = it
            // Per-load block state is reset so a new load starts unblocked.
            blockedIncident = null
            pendingLoadBlock = null
            lastCreativeBlock = null
            lastCreativeAnalysis = null
            // An ended phase is kept so routeCreativeBlock can still tell that the previous show
            // finished; any other phase resets to NONE.
            if (!showPhase.ended) showPhase = ShowPhase.NONE
            loadInternal()
        }.also {
            // A success yields a null error, clearing the previous one.
            val error = it.exceptionOrNull()
            if (error !is AdError.LoadCanceled) {
                lastLoadError = error
            }
        }
    }

    /**
     * Runs the request reporters, then the load, after an APS pre-bid when APS is configured.
     */
    fun loadWithApsPreBid(
        setLocalExtraParameter: (String, Any?) -> Unit,
        load: () -> Unit,
    ) {
        // Reporters hear the request with the current floor before the load starts.
        val request = {
            externalReporters.each { reportRequest(it, currentlyLoadingBidFloor) }
            load()
        }
        val controller = apsController
        if (controller == null) {
            // Cleared so a stale pre-bid outcome is not reported for this load.
            lastApsBidOutcome = null
            request()
            return
        }
        // The outcome is stored and the bid attached through local extra parameters before the
        // request runs.
        controller.preBid(adType) { bid, outcome ->
            lastApsBidOutcome = outcome
            MaxApsAttach.INSTANCE.apply(bid, setLocalExtraParameter)
            request()
        }
    }

    /**
     * Called when the creative check releases a loaded ad: holds the load until the
     * release is taken or the guard's deadline passes.
     */
    private fun holdLoadRelease(ad: MaxAd) {
        dropHeldLoad()
        val deadline = creativeGuard?.loadDeadlineMs ?: 0L
        // Without a configured deadline the load completes at once.
        if (deadline <= 0L) {
            completeLoad(ad)
            return
        }
        // For example, with loadDeadlineMs 3000, an onAdLoaded for this same ad within 3000 ms
        // takes the release; otherwise onLoadDeadline completes the load and logs a warning.
        val held = HeldLoad(ad)
        heldLoad.set(held)
        held.deadline = delayedRunner.schedule(deadline) { onLoadDeadline(held, deadline) }
    }

    private fun onLoadDeadline(
        held: HeldLoad,
        deadline: Long,
    ) {
        // Only one of the deadline and takeLoadRelease can clear a given hold, so the load
        // completes once.
        if (!heldLoad.compareAndSet(held, null)) return
        WildLogger.log(
            "[Load] appharbr load release missed the deadline, continuing the load " +
                "ad_type=$adType ad_unit=${adUnitConfig.adUnitId} deadline_ms=$deadline",
            LogLevel.WARNING,
        )
        completeLoad(held.ad)
    }

    private fun dropHeldLoad() {
        heldLoad.getAndSet(null)?.deadline?.cancel()
    }

    /**
     * Returns true only when the held ad is the very object passed to onAdLoaded. The loop retries
     * the compare-and-set while that same hold is still current and stops once it has been
     * replaced.
     */
    private fun takeLoadRelease(ad: MaxAd): Boolean {
        val held = heldLoad.get()
        if (held != null && held.ad === ad) {
            while (true) {
                if (heldLoad.compareAndSet(held, null)) {
                    held.deadline?.cancel()
                    return true
                }
                if (heldLoad.get() !== held) break
            }
        }
        if (WildLogger.isLoggable(LogLevel.DEBUG)) {
            WildLogger.log(
                "[Load] appharbr load release ignored, no load holds its ad " +
                    "ad_type=$adType ad_unit=${adUnitConfig.adUnitId}",
                LogLevel.DEBUG,
            )
        }
        return false
    }

    @Volatile
    private var loadReleaseTapped = false

    /**
     * When the guard returned a wrapper rather than this adapter, the wrapper is tapped so load
     * releases reach holdLoadRelease. The rewarded tap is used for rewarded listeners so the cast
     * to listenerType succeeds. If the guard returned this adapter itself, loadReleaseTapped stays
     * false and onAdLoaded completes loads directly.
     */
    private fun <L : MaxAdListener> tapped(
        listenerType: Class<L>,
        listener: L,
    ): L {
        loadReleaseTapped = listener !== this
        if (!loadReleaseTapped) return listener
        return listenerType.cast(
            if (listener is MaxRewardedAdListener) {
                MaxRewardedCreativeCheckTap(listener, ::holdLoadRelease)
            } else {
                MaxCreativeCheckTap(listener, ::holdLoadRelease)
            },
        )
    }

    /**
     * Reporters hear only requested loads. An ended show is forgotten, and a parked block turns
     * the load into a blocked failure, using the ad's creative id when it has one. Otherwise the
     * cached info receives the pending floors.
     */
    private fun completeLoad(ad: MaxAd) {
        loadContinuation?.let { externalReporters.each { reportLoaded(it, ad) } }
        forgetEndedShow()
        pendingLoadBlock?.let { incident ->
            pendingLoadBlock = null
            val blockedIncident = incident.copy(creativeId = ad.creativeId ?: incident.creativeId)
            failBlockedLoad(blockedIncident, getBlockedLoadAdInfo(ad, adType))
            return
        }
        val info =
            getWildAdInfo(ad, adType).copy(
                bidFloor = currentlyLoadingBidFloor,
                ecpmBase = currentlyLoadingEcpmBase,
                bidFloorHistory = currentlyLoadingBidFloorHistory,
            )
        adInfo = info
        // Cleared before resuming, so a caller checking isReady or canLoad right after load
        // returns sees the load finished.
        isLoadingAtomic.set(false)
        // An unrequested load has no continuation, but its info is still cached and the global
        // listener is told.
        val continuation = loadContinuation
        loadContinuation = null
        continuation?.resume(AdResult.success(info))
        globalListener?.onAdLoaded(info)

        // Cleanup should happen after the listeners.
        currentlyLoadingBidFloorHistory = null
        currentlyLoadingEcpmBase = null
        currentlyLoadingBidFloor = null
    }

    /**
     * Latches the block and clears the loading state and floors. Without a requested load it stops
     * there; otherwise it records a LOAD block for getLastCreativeBlock and fails the load.
     */
    private fun failBlockedLoad(
        incident: CreativeIncident,
        info: WildAdInfo,
    ) {
        latchBlock(incident)
        isLoadingAtomic.set(false)
        currentlyLoadingBidFloorHistory = null
        currentlyLoadingEcpmBase = null
        currentlyLoadingBidFloor = null
        val continuation = loadContinuation ?: return
        loadContinuation = null
        lastCreativeBlock = CreativeBlock(CreativeBlockStage.LOAD, incident, info)
        WildLogger.log(
            "[Load] ad blocked by appharbr stage=LOAD ad_type=$adType ad_unit=${adUnitConfig.adUnitId} " +
                "reasons=${incident.reasonIds.size}",
            LogLevel.INFO,
        )
        continuation.resume(AdResult.failure(AdError.FailedToLoad(BLOCKED_ON_LOAD_MESSAGE, emptyMap(), null)))
    }

    private var displayedAd: MaxAd? = null

    override fun show(
        listener: IWildFullScreenAdListener,
        adUnitId: String,
        activity: Activity,
    ) {
        if (refuseBlockedCreative(listener)) return
        showListener = listener
        // Set before showInternal, so a block during presentation reaches the show listener as a
        // SHOW block.
        showPhase = ShowPhase.PRESENTING
        setBeingShown(true)
        // Reset per show so a previous show's trigger state does not carry over.
        impressionTrigger.reset()
        showInternal(adUnitId, activity)
    }

    override fun onAdLoaded(ad: MaxAd) {
        // With the creative check's tap in place, only a released load completes.
        if (loadReleaseTapped && !takeLoadRelease(ad)) return
        completeLoad(ad)
    }

    override fun onAdLoadFailed(
        adUnitId: String,
        error: MaxError,
    ) {
        // A held release from an earlier load must not complete after this failure.
        dropHeldLoad()
        // A finished show must not decide how blocks of later loads are routed.
        forgetEndedShow()
        // A failed load leaves no block pending.
        pendingLoadBlock = null
        val params = toAnalyticsParams(error.waterfall)
        val code = mediationErrorCode(error)
        val adError =
            // 204: MAX no-fill code
            if (error.code == 204) {
                AdError.MediationNoFill(params, code)
            } else {
                AdError.FailedToLoad(error.message, params, code)
            }
        // Cleared before resuming so the caller can load again immediately.
        isLoadingAtomic.set(false)
        val continuation = loadContinuation
        loadContinuation = null

        // Reporters hear only about requested loads.
        continuation?.let { externalReporters.each { reportFailed(it, error) } }

        // Without a continuation the failure was unrequested and may count as a failed expired-ad
        // reload.
        if (continuation != null) {
            continuation.resume(AdResult.failure(adError))
        } else {
            handleUnrequestedLoadFailure(adError)
        }
    }

    /**
     * For example, code 204 with message "No fill" and network code 0 gives "MAX 204: No fill"; a
     * nonzero network code appends the network part in parentheses.
     */
    private fun mediationErrorCode(error: MaxError): String {
        val code = "MAX ${error.code}: ${error.message}"
        val networkCode = error.mediatedNetworkErrorCode
        if (networkCode != 0) {
            return "$code (net $networkCode: ${error.mediatedNetworkErrorMessage})"
        }
        return code
    }

    /**
     * A failed load nobody asked for. With expired-ad observation on and an ad cached, it
     * counts as a failed reload unless MAX still holds an ad.
     */
    private fun handleUnrequestedLoadFailure(adError: adsmanager.core.api.AdError) {
        // Does nothing when observation is off or no ad is cached.
        if (!observeExpiredAdReload || adInfo == null) return
        if (maxHoldsAd()) {
            if (WildLogger.isLoggable(LogLevel.DEBUG)) {
                WildLogger.log(
                    "[Load] unrequested load failure ignored ad_type=$adType ad_unit=${adUnitConfig.adUnitId} " +
                        "reason=max_holds_ad",
                    LogLevel.DEBUG,
                )
            }
            return
        }
        handleFailedReload(adError)
    }

    /**
     * Forgets a show that has already ended.
     */
    private fun forgetEndedShow() {
        if (showPhase.ended) showPhase = ShowPhase.NONE
    }

    override fun onExpiredAdReloaded(
        oldAd: MaxAd,
        newAd: MaxAd,
    ) {
        handleReloadedAd(getWildAdInfo(newAd, adType))
    }

    /**
     * A failed expired-ad reload: drops the cached ad when allowed and no show is in
     * flight, and tells the global listener either way.
     */
    private fun handleFailedReload(error: AdError) {
        // Acts on the cache only when no show is running and handleExpiredAdReload is on. The
        // listener is told either way, with the flag saying whether the cache was dropped.
        val prev = adInfo ?: return
        val handleNow = !isBeingShown() && handleExpiredAdReload
        if (handleNow) {
            adInfo = null
            lastLoadError = error
        }
        globalListener?.onExpiredAdReloaded(ExpiredAdReload.Failed(prev, error, handleNow))
    }

    private fun handleReloadedAd(info: WildAdInfo) {
        val prev = adInfo ?: return
        // The reloaded ad inherits the floors of the ad it replaces.
        val next = info.copy(bidFloor = prev.bidFloor, ecpmBase = prev.ecpmBase, bidFloorHistory = prev.bidFloorHistory)
        // Swap the cache only while no show or load is in flight.
        val handleNow = !isBeingShown() && !isLoading() && handleExpiredAdReload
        if (handleNow) adInfo = next
        globalListener?.onExpiredAdReloaded(ExpiredAdReload.Filled(prev, next, handleNow))
    }

    /**
     * Moves to ON_SCREEN and tells both listeners whether revenue decides the impression. It then
     * arms the simulated close and the impression deadline, whose firing reports the impression
     * with source display_fallback.
     */
    override fun onAdDisplayed(displayedAd: MaxAd) {
        setBeingShown(true)
        showPhase = ShowPhase.ON_SCREEN
        val revenueFallback = impressionTrigger.usesRevenueCallback
        this.displayedAd = displayedAd
        val info = adInfo ?: getWildAdInfo(displayedAd, adType)
        globalListener?.onAdDisplayed(info, revenueFallback)
        showListener?.onAdDisplayed(info, revenueFallback)
        armSimulatedCreativeClose()
        impressionTrigger.armDeadline {
            reportImpression(displayedAd, "display_fallback")
        }
    }

    /**
     * Reporters always hear revenue, but the impression is reported here only when the trigger
     * relies on the revenue callback.
     */
    override fun onAdRevenuePaid(ad: MaxAd) {
        externalReporters.each { it.onImpression(ad) }
        if (!impressionTrigger.usesRevenueCallback) return
        reportImpression(ad, "revenue")
    }

    // Runs the action on every reporter; a throwing reporter is logged, not propagated.
    private fun List<IMaxExternalMediationReporter>.each(action: (IMaxExternalMediationReporter) -> Unit) =
        forEach {
            try {
                action(it)
            } catch (t: Throwable) {
                WildLogger.log("[Mediation] MAX lifecycle reporter threw", LogLevel.ERROR, t)
            }
        }

    override fun onAdClicked(ad: MaxAd) {
        externalReporters.each { it.onClick(ad) }
        val info = adInfo ?: getWildAdInfo(ad, adType)
        globalListener?.onAdClicked(info)
        showListener?.onAdClicked(info)
    }

    override fun setBidCeiling(ceiling: Double?) {
        super<IWildFullScreenAd>.setBidCeiling(ceiling)
    }

    /**
     * Cancels the impression deadline and simulated close so neither fires after the ad is gone,
     * and drops the show listener so the next show starts fresh.
     */
    override fun onAdHidden(ad: MaxAd) {
        setBeingShown(false)
        showPhase = ShowPhase.CLOSED
        displayedAd = null
        impressionTrigger.cancelDeadline()
        simulatedClose?.cancel()
        simulatedClose = null
        val info = adInfo ?: getWildAdInfo(ad, adType)
        globalListener?.onAdClosed(info)
        showListener?.onAdClosed(info)
        showListener = null
    }

    override fun onAdDisplayFailed(
        ad: MaxAd,
        error: MaxError,
    ) {
        setBeingShown(false)
        showPhase = ShowPhase.FAILED
        displayedAd = null
        impressionTrigger.cancelDeadline()
        simulatedClose?.cancel()
        simulatedClose = null
        val info = adInfo ?: getWildAdInfo(ad, adType)
        val adError = AdError.AdPresentationFailed(error.message)
        globalListener?.onAdDisplayFailed(adError, info)
        showListener?.onAdDisplayFailed(adError, info)
        showListener = null
    }

    override fun onUserRewarded(
        ad: MaxAd,
        reward: MaxReward,
    ) {
        val info = adInfo ?: getWildAdInfo(ad, adType)
        globalListener?.onAdRewarded(info)
        showListener?.onAdRewarded(info)
    }

    /**
     * Merges the callback ad's network, revenue, creative and waterfall data into the cached info,
     * keeping its floors; without cached info it builds info from the ad alone.
     */
    private fun reportImpression(
        ad: MaxAd,
        source: String,
    ) = notifyPaidImpression(
        adInfo?.copy(
            adNetworkName = ad.networkName.orEmpty(),
            adNetwork = AdNetwork.Companion.fromString(ad.networkName.orEmpty()),
            revenue = ad.revenue,
            precision = ad.revenuePrecision,
            internalParams = getInternalParams(ad),
            creativeId = ad.creativeId.orEmpty(),
            analyticsParams = toAnalyticsParams(ad.waterfall),
        ) ?: getWildAdInfo(ad, adType),
        source,
    )

    private fun notifyPaidImpression(
        adInfo: WildAdInfo,
        source: String,
    ) {
        if (!impressionTrigger.claim()) return
        // Tags the info with its trigger; for example, internalParams gains impression_trigger =
        // "revenue" or "display_fallback".
        deliverPaidImpression(adInfo.copy(internalParams = adInfo.internalParams + ("impression_trigger" to source)))
    }

    private fun deliverPaidImpression(adInfo: WildAdInfo) {
        globalListener?.onAdImpressionPaid(adInfo)
        showListener?.onAdImpressionPaid(adInfo)
    }

    private var simulatedClose: DelayedHandle? = null

    private var simulatedCloseAfterMs: Long? = null

    /**
     * Checked once when the simulated close is armed; returning false discards the request.
     */
    private var simulatedCloseClaim: () -> Boolean = { true }

    /**
     * Only records the request; it takes effect at the next onAdDisplayed and always returns true.
     */
    override fun simulateCreativeClose(
        afterMs: Long,
        claim: () -> Boolean,
    ): Boolean {
        simulatedCloseAfterMs = afterMs
        simulatedCloseClaim = claim
        return true
    }

    /**
     * Runs only with observation on and an ad cached, and feeds the same paths as real reloads. A
     * success halves the revenue (0.02 becomes 0.01), marks the creative id and clears dspName.
     */
    override fun simulateExpiredReload(fail: Boolean): Boolean {
        if (!observeExpiredAdReload) return false
        val info = adInfo ?: return false
        if (fail) {
            handleFailedReload(AdError.MediationNoFill(emptyMap(), SIMULATED_RELOAD_CREATIVE_ID))
        } else {
            handleReloadedAd(
                info.copy(
                    revenue = info.revenue * SIMULATED_RELOAD_REVENUE_FACTOR,
                    creativeId = SIMULATED_RELOAD_CREATIVE_ID,
                    dspName = null,
                ),
            )
        }
        return true
    }

    /**
     * Arms a requested simulated creative close once the ad is displayed.
     */
    private fun armSimulatedCreativeClose() {
        val afterMs = simulatedCloseAfterMs ?: return
        // One-shot: cleared before the claim, so a refused claim also discards the request.
        simulatedCloseAfterMs = null
        if (!simulatedCloseClaim()) return
        simulatedClose =
            delayedRunner.schedule(afterMs) {
                simulatedClose = null
                // Acts only if the ad is still shown; routed while ON_SCREEN, the TIME_LIMIT
                // incident reaches the show listener as a DISPLAY block.
                if (isBeingShown()) routeCreativeBlock(SIMULATED_CREATIVE_CLOSE)
            }
    }

    /**
     * Queues registration with the guard to run at the next load; without a guard it does nothing.
     * If the guard's listener fits listenerType, the ad becomes watched and the tapped listener is
     * handed to registerNew; otherwise the ad is unwatched and a warning is logged.
     */
    fun <L : MaxAdListener> watchBeforeFirstLoad(
        ad: Any,
        listenerType: Class<L>,
        registerNew: (L) -> Unit,
    ) {
        val guard = creativeGuard ?: return
        pendingWatch =
            {
                val incomingListener = listenerType.cast(this) as MaxAdListener
                val listener =
                    guard.watchFullScreen(
                        adType, ad, adUnitConfig.adUnitId, incomingListener, creativeObserver,
                    )
                if (listenerType.isInstance(listener)) {
                    watchedAd = ad
                    registerNew(tapped(listenerType, listenerType.cast(listener)))
                } else {
                    // A rejected wrapper leaves the ad unmonitored.
                    loadReleaseTapped = false
                    guard.unwatch(adType, ad)
                    WildLogger.log(
                        "[Mediation] appharbr wrapper rejected, ad unmonitored " +
                            "ad_type=$adType ad_unit=${adUnitConfig.adUnitId}",
                        LogLevel.WARNING,
                    )
                }
            }
    }

    /**
     * Bridges guard callbacks: manifests are stored for getLastCreativeAnalysis, and blocks go
     * through routeCreativeBlock.
     */
    private val creativeObserver =
        object : CreativeObserver {
            override fun onAnalyzed(manifest: String) {
                lastCreativeAnalysis = manifest
            }

            override fun onBlocked(incident: CreativeIncident) {
                routeCreativeBlock(incident)
            }
        }

    private companion object {
        internal const val BLOCKED_ON_LOAD_MESSAGE = "blocked by the creative check"

        internal const val BLOCKED_ON_SHOW_MESSAGE = "blocked by the creative check before display"

        /**
         * Reason id carried by the simulated close incident.
         */
        internal const val SIMULATED_TIME_LIMIT_REASON_ID = 901

        // Incident routed by the simulated creative close.
        val SIMULATED_CREATIVE_CLOSE =
            CreativeIncident(
                reasonIds = listOf(SIMULATED_TIME_LIMIT_REASON_ID),
                shouldLoadNewAd = false,
                cause = CreativeBlockCause.TIME_LIMIT,
            )

        /**
         * Also used as the error code of a simulated failed reload.
         */
        internal const val SIMULATED_RELOAD_CREATIVE_ID = "simulated-expired-reload"
        internal const val SIMULATED_RELOAD_REVENUE_FACTOR = 0.5
    }
}
