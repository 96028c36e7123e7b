package adsmanager.core.mediation.strategies

import adsmanager.core.configuration.StoreReviewGuardConfig
import adsmanager.core.configuration.WildAdsConfig
import adsmanager.core.mediation.WildAdInfo

/**
 * Keeps swaps and back-to-back chains from showing until the app is seen getting paid ads, so a
 * store review session (where ads come without revenue) sees each placement show only its own ad
 * type. The guard starts closed when enabled, opens at the first cached full-screen ad with
 * revenue, and [rearm] closes it again. Each block also needs its own option in the config.
 */
class StoreReviewGuard(adsConfig: WildAdsConfig) {
    @Volatile
    private var config: StoreReviewGuardConfig = adsConfig.storeReviewGuardConfig

    @Volatile
    var isOpen: Boolean = false
        private set

    fun onConfigurationChanged(adsConfig: WildAdsConfig) {
        config = adsConfig.storeReviewGuardConfig
    }

    fun onFullScreenAdCached(ad: WildAdInfo) {
        if (ad.revenue > 0.0) isOpen = true
    }

    fun rearm() {
        isOpen = false
    }

    private fun guarding(): Boolean = config.enabled && !isOpen

    internal fun blocksSwapFromIntToRv(): Boolean = guarding() && config.swapFromIntToRv

    internal fun blocksSwapFromRvToInt(): Boolean = guarding() && config.swapFromRvToInt

    internal fun blocksBackToBackAds(): Boolean = guarding() && config.backToBackAds
}
