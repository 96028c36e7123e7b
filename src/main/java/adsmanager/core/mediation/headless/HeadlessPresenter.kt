package adsmanager.core.mediation.headless

import adsmanager.core.api.AdType
import adsmanager.core.mediation.WildAdInfo
import kotlinx.coroutines.delay

/**
 * Keeps a headless ad "on screen" for its unit's show duration, rewards a rewarded ad, then closes
 * it, which uses the ad up; a unit set to skip the close stays on screen.
 */
internal suspend fun presentAd(ad: HeadlessFullScreenAdAdapter, info: WildAdInfo) {
    delay(ad.config.showDurationMsWithFallback())
    if (ad.adType == AdType.REWARDED) {
        ad.globalListener?.onAdRewarded(info)
        ad.showListener?.onAdRewarded(info)
    }
    if (ad.config.shouldSkipCloseWithFallback()) return
    ad.isLoaded = false
    ad.setBeingShown(false)
    ad.globalListener?.onAdClosed(info)
    ad.showListener?.onAdClosed(info)
    ad.showListener = null
}
