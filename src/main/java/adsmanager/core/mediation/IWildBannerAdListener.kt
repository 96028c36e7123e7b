package adsmanager.core.mediation

import adsmanager.core.api.AdError

/**
 * Receives the events of a banner ad (the banner controller).
 */
interface IWildBannerAdListener {
    fun onAdLoadFailed(error: AdError)

    fun onAdLoaded(info: WildAdInfo)

    fun onAdClicked(info: WildAdInfo)

    /** The banner is on screen; [firstImpression] for the first display of this creative. */
    fun onAdDisplayed(info: WildAdInfo, firstImpression: Boolean)

    fun onAdImpressionPaid(info: WildAdInfo)

    fun onCreativeBlocked(block: CreativeBlock)

    fun onAdDisplayFailed(error: AdError, info: WildAdInfo)
}
