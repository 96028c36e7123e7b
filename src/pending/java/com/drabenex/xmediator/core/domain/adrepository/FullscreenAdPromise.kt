/*
 * Defers choosing a cached ad until the caller asks for something to show. The promise starts with
 * an EmptyLoadable and the load result it was built with. fetchLoadable pulls entries from the
 * cache service, drops fullscreen ads that are no longer ready, and stores the first usable one as
 * the current loadable and result. currentLoadable and currentLoadResult only report what the last
 * fetch stored, without touching the cache.
 */
package com.drabenex.xmediator.core.domain.adrepository

import com.drabenex.xmediator.core.domain.adrepository.utils.adRepository
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.adapters.Showable
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdLoadResponse
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.CachedAd
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class FullscreenAdPromise(
    private val cacheService: AdCacheService,
    internalLoadResult: AdResult,
    private val onExpired: ((CachedAd) -> Unit)?
) : AdLoadResponse {

    /**
     * Stays EmptyLoadable until a fetch finds a usable ad. A fetch that finds none keeps the
     * previous value.
     */
    private var loadable: Loadable = EmptyLoadable()
    private var loadResult: AdResult = internalLoadResult

    /**
     * Does nothing, so the stored result changes only through fetchLoadable.
     */
    override fun onResult(
        adapter: Loadable,
        loadResult: AdResult
    ) {
    }

    override fun currentLoadResult(): AdResult = loadResult

    override fun fetchLoadable(): Loadable {
        // Loadable and result are replaced together, so currentLoadable and currentLoadResult
        // always describe the same cached ad.
        findReadyResult()?.executionResult?.let { adapterExecutionResult ->
            loadable = adapterExecutionResult.loadable
            loadResult = adapterExecutionResult.loadResult
        }
        XMediatorLogger.debug(Category.adRepository) { logMessage() }
        return loadable
    }

    // Takes cached ads until one is usable; fullscreen ads that are no longer ready are dropped and destroyed.
    private fun findReadyResult(): CachedAd? {
        var current: CachedAd? = cacheService.take()
        while (current != null) {
            when (val adType = current.executionResult.loadResult.adType) {
                // Banners are returned without a readiness check.
                AdType.BANNER -> return current
                AdType.INTERSTITIAL, AdType.REWARDED -> {
                    // A loadable that is not Showable gives null here and fails the == true test,
                    // so it is handled like an expired ad. Example: if the cache holds a stale
                    // interstitial and then a ready rewarded ad, the first is reported, destroyed
                    // and skipped, and the rewarded ad is returned.
                    if ((current.executionResult.loadable as? Showable)?.isReady() == true) {
                        return current
                    }
                    onExpired?.invoke(current)
                    XMediatorLogger.warning(Category.adRepository) { noLongerAvailableMessage(adType, current) }
                    current.executionResult.loadable.destroy()
                    current = cacheService.take()
                }
            }
        }
        // Reached when take returns null, so no usable ad was found.
        return null
    }

    /**
     * Returns the last stored loadable without consulting the cache, unlike fetchLoadable.
     */
    override fun currentLoadable(): Loadable = loadable

    companion object {
        fun noLongerAvailableMessage(
            adType: AdType,
            current: CachedAd?
        ) = " $adType - no longer available $current"

        fun logMessage() = "AdPromiseFullscreen calling cacheService"
    }
}
