package adsmanager.core.mediation

import adsmanager.core.api.AdError

/**
 * Receives the events of a full-screen ad: the cache controller listens to every ad it keeps, a
 * show listens to the one ad it shows.
 */
interface IWildFullScreenAdListener {
    fun onAdLoaded(info: WildAdInfo)

    fun onAdClicked(info: WildAdInfo)

    /** A paid impression, with the revenue the mediation reported. */
    fun onAdImpressionPaid(info: WildAdInfo)

    fun onAdClosed(info: WildAdInfo)

    fun onAdRewarded(info: WildAdInfo)

    /** The ad is on screen; [autoReloaded] when the adapter reports it from a fallback path. */
    fun onAdDisplayed(info: WildAdInfo, autoReloaded: Boolean)

    fun onAdDisplayFailed(e: AdError, info: WildAdInfo)

    /** The creative guard blocked the creative; [info] is null when blocked before any ad info. */
    fun onCreativeBlocked(block: CreativeBlock, info: WildAdInfo?)

    /** An expired ad was reloaded in place (or failed to); only the cache controller acts on it. */
    fun onExpiredAdReloaded(reload: ExpiredAdReload) {}
}
