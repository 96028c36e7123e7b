package adsmanager.core.mediation

import adsmanager.core.api.AdError
import adsmanager.core.api.AdType
import adsmanager.core.configuration.AdUnitConfig
import adsmanager.core.mediation.aps.ApsBidOutcome
import adsmanager.core.utils.AdResult
import android.app.Activity

/**
 * Abstraction over a mediation engine's full-screen ad.
 * It works with standard Kotlin/Android objects only.
 */
interface IWildFullScreenAd {
    /**
     * The ad unit configuration of this ad.
     */
    val adUnitConfig: AdUnitConfig

    /**
     * Exposes adInfo metadata.
     */
    fun getAdInfo(): WildAdInfo?

    /**
     * Checks if the ad is ready to be shown.
     */
    fun isReady(): Boolean

    /**
     * Checks if the ad is currently loading.
     */
    fun isLoading(): Boolean

    /**
     * Flag indicating whether this ad is currently being shown.
     */
    fun isBeingShown(): Boolean

    fun setBeingShown(beingShown: Boolean)

    /** True while the ad is on screen; by default the same as [isBeingShown]. */
    fun isOnScreen(): Boolean = isBeingShown()

    /** True when a load may start now. */
    val canLoad: Boolean get() = !isLoading()

    /** The mediation SDK's ad object on screen, for ad-quality monitoring; null when none. */
    fun displayedAd(): Any? = null

    /**
     * Estimated revenue of this ad.
     */
    fun getRevenue(): Double

    /**
     * The type of the ad.
     *
     * Please check [AdType] for more details.
     */
    val adType: AdType

    /**
     * Sets the bid floor for this ad.
     *
     * @param bidFloor The minimum bid price
     * @param preventBidAbove The maximum price at which the bid should be fulfilled
     */
    fun setBidFloor(bidFloor: Double, preventBidAbove: Double)

    /**
     * Sets the bid ceiling for this ad. Pass null to clear it. No-op by default.
     */
    fun setBidCeiling(bidCeiling: Double?) {}

    /** Sets (or with null clears) the floor that the provider itself bids. No-op by default. */
    fun setProviderBidFloor(floor: Double?) {}

    /**
     * The outcome of the most recent APS bid for this ad, or null when none is known.
     */
    fun getLastApsBidOutcome(): ApsBidOutcome? = null

    /**
     * The last failed-load [AdError], or null when the ad loaded fine (or has not attempted a load).
     */
    fun getLastLoadError(): AdError? = null

    /** The creative block of the last load, read once; null when none. */
    fun getLastCreativeBlock(): CreativeBlock? = null

    /** The creative analysis of the last load, read once; null when none. */
    fun getLastCreativeAnalysis(): String? = null

    /**
     * Diagnostic-only: force an expired reload. Returns false if this adapter doesn't support it.
     */
    fun simulateExpiredReload(showDismiss: Boolean = false): Boolean = false

    /** Diagnostic-only: close the next shown creative after [afterMs]. Returns false if unsupported. */
    fun simulateCreativeClose(afterMs: Long, claim: () -> Boolean): Boolean = false

    /**
     * True when this adapter's automatic retries are disabled.
     */
    val autoRetriesDisabled: Boolean get() = false

    /**
     * True when back-to-back loads are disabled for this adapter.
     */
    val b2bLoadDisabled: Boolean get() = false

    /** The bid floor from the current ad info, or null if unknown. */
    fun getCurrentBidFloor(): Double? = getAdInfo()?.bidFloor

    /**
     * Sets the listener for ad events.
     *
     * @param listener The [IWildFullScreenAdListener] to receive events.
     */
    fun setListener(listener: IWildFullScreenAdListener)

    /**
     * Clears the listener for ad events.
     */
    fun removeListener()

    /**
     * Triggers an asynchronous ad load request.
     */
    suspend fun load(): AdResult<WildAdInfo>

    /**
     * Attempts to present the ad on the screen.
     *
     * @param listener The [IWildFullScreenAdListener] to receive events on this specific show attempt.
     * @param position The position of the ad impression for this show.
     * @param activity The activity context host used to show the ad.
     */
    fun show(listener: IWildFullScreenAdListener, position: String, activity: Activity)
}
