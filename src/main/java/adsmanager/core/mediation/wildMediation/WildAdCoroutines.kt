/*
 * The test mediation's load and show coroutines. A load waits the unit's configured delay, then
 * fails as configured or loads a mock ad; a show waits its delay, then fails as configured (or
 * when nothing is loaded) or presents the HTML ad. The banner's auto-refresh reloads it every 30 s
 * while its scope is active.
 */
@file:JvmName("WildAdCoroutines")

package adsmanager.core.mediation.wildMediation

import adsmanager.core.api.AdError
import adsmanager.core.api.BannerSize
import adsmanager.core.configuration.WildAdUnitConfig
import adsmanager.core.mediation.WildAdInfo
import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private suspend fun loadMockAd(config: WildAdUnitConfig, onFailed: (AdError) -> Unit, onLoaded: (WildAdInfo) -> Unit) {
    if (config.shouldDelayLoadWithFallback()) delay(config.loadDelayMsWithFallback())
    if (config.shouldFailLoadWithFallback()) {
        onFailed(AdError.FailedToLoad("Test mediation configured to fail load"))
    } else {
        onLoaded(WildExtensionsKt.getWildAdInfo(config))
    }
}

// Null when the ad may be presented.
private suspend fun showError(config: WildAdUnitConfig, loaded: Boolean): AdError? {
    if (config.shouldDelayShowWithFallback()) delay(config.showDelayMsWithFallback())
    return when {
        !loaded -> AdError.AdNotReady()
        config.shouldFailShowWithFallback() -> AdError.AdPresentationFailed("Test mediation configured to fail show")
        else -> null
    }
}

fun launchLoad(scope: CoroutineScope, ad: WildInterstitialAd): Job = scope.launch {
    loadMockAd(ad.config, { ad.setLoaded(false); ad.listener.onAdLoadFailed(it) }) { info ->
        ad.adId = ad.generateMockAdId()
        ad.adInfo = info
        ad.setLoaded(true)
        ad.listener.onAdLoaded(info)
    }
}

fun launchShow(scope: CoroutineScope, ad: WildInterstitialAd, placementId: String, activity: Activity): Job = scope.launch {
    val error = showError(ad.config, ad.isLoaded && ad.adInfo != null)
    if (error == null) ad.showPopupDialog(placementId, activity)
    else ad.listener.onAdDisplayFailed(error, ad.adInfo ?: WildExtensionsKt.getWildAdInfo(ad.config))
}

fun launchLoad(scope: CoroutineScope, ad: WildRewardedAd): Job = scope.launch {
    loadMockAd(ad.config, { ad.setLoaded(false); ad.listener.onAdLoadFailed(it) }) { info ->
        ad.adId = ad.generateMockAdId()
        ad.adInfo = info
        ad.setLoaded(true)
        ad.listener.onAdLoaded(info)
    }
}

fun launchShow(scope: CoroutineScope, ad: WildRewardedAd, placementId: String, activity: Activity): Job = scope.launch {
    val error = showError(ad.config, ad.isLoaded && ad.adInfo != null)
    if (error == null) ad.showPopupDialog(placementId, activity, ad.config.isPlayableWithFallback())
    else ad.listener.onAdDisplayFailed(error, ad.adInfo ?: WildExtensionsKt.getWildAdInfo(ad.config))
}

/** A banner load draws the mock banner into its view, which puts it on screen. */
fun launchLoad(scope: CoroutineScope, ad: WildBannerAd): Job = scope.launch {
    loadMockAd(ad.config, { ad.setLoaded(false); ad.listener.onAdLoadFailed(it) }) { info ->
        ad.adId = ad.generateMockAdId()
        ad.initBanner(BannerSize.BANNER)
        ad.adInfo = info
        ad.setLoaded(true)
        ad.listener.onAdLoaded(info)
        ad.listener.onAdDisplayed(info)
    }
}

fun launchAutoRefresh(scope: CoroutineScope, ad: WildBannerAd): Job = scope.launch {
    // Active is checked before and after the wait, so a scope stopped during it loads nothing.
    while (isActive) {
        delay(30_000L)
        if (isActive) ad.load()
    }
}
