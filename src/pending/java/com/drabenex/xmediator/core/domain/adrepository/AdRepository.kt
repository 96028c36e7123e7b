/*
 * Serves ad requests for a placement by waiting on a shared ad cache while a filler service loads
 * ads in the background. getAd rejects disabled placements at once. Otherwise it suspends,
 * registers a one-shot cache observer and asks the filler to fill the placement, then resumes when
 * the observer sees an entry added. Close requests and the promise's onClosed callback are both
 * routed to the filler service, which owns the ad service and its launched work.
 */
package com.drabenex.xmediator.core.domain.adrepository

import com.drabenex.xmediator.core.domain.adrepository.entities.AdCacheType
import com.drabenex.xmediator.core.domain.adrepository.entities.AdLoadRequest
import com.drabenex.xmediator.core.domain.adrepository.entities.AdRepositoryEvent
import com.drabenex.xmediator.core.domain.adrepository.entities.CacheEntry
import com.drabenex.xmediator.core.domain.adrepository.utils.AdRepositoryLogs
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdLoadResponse
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.CachedAd
import com.drabenex.xmediator.core.utils.Dispatchers2
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.wrapCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

internal class AdRepository(
    coroutineDispatchers: Dispatchers2,
    private val cacheService: AdCacheService,
    private val adRepositoryFillerService: AdRepositoryFillerService,
    private val adPromiseFactory: AdPromiseFactory,
    private val adRepositoryValidator: AdRepositoryEnabledCheck,
    adCacheType: AdCacheType
) : AdRepositoryApi {

    private val logTag = "$adCacheType(adRepository)"
    /**
     * SupervisorJob keeps a failing child from cancelling the whole scope. getAd hands this
     * scope's context to wrapCallback.
     */
    private val scope = CoroutineScope(SupervisorJob() + coroutineDispatchers.background.value)

    /**
     * Events from closed cached ads arrive here through onCachedAdClosed, so the filler is told
     * about both direct and cached closures.
     */
    override fun onEvent(event: AdRepositoryEvent) = adRepositoryFillerService.handle(event)

    override fun closeAd(placementId: String) {
        AdRepositoryLogs.log(logTag) { describeClose(placementId) }
        // Runs on the filler's own launcher rather than this scope, so closing does not wait on or
        // block a pending getAd.
        adRepositoryFillerService.launch {
            AdRepositoryLogs.logInfo(adRepositoryFillerService.logTag) { closeAdMessage(placementId) }
            adRepositoryFillerService.adService.closeAd(placementId)
            adRepositoryFillerService.awaitIdle()
        }
    }

    override suspend fun getAd(request: AdLoadRequest): Either<AdLoadResponse> {
        // A disabled placement fails fast with NotAllowed: no observer is registered and no fill
        // is started.
        if (!adRepositoryValidator.isEnabled(request.placementId)) {
            val errorAsNotAllowed = AdLoadResult.NotAllowed.error()
            AdRepositoryLogs.log(logTag) { errorMessage(request) }
            return errorAsNotAllowed
        }
        // The response comes from the continuation handed to fetchAd, which the cache observer
        // resumes once an entry is added.
        return wrapCallback(scope.coroutineContext) {
            fetchAd(request, it)
        }
    }

    /**
     * Forwards the event stored on the closed ad's cache entry to the filler service.
     */
    private fun onCachedAdClosed(cached: CachedAd) = onEvent(cached.entry.event)

    private fun fetchAd(
        request: AdLoadRequest,
        continuation: SafeContinuation<Either<AdLoadResponse>>
    ) {
        AdRepositoryLogs.log(logTag) { describeRequest(request) }
        // The observer is registered before the fill is launched, so an entry added during the
        // fill still reaches it. onAdded does not compare the entry with the request, so the first
        // entry added to this cache service resolves it.
        cacheService.register(AdRepositoryCacheObserver(
            cacheService,
            adPromiseFactory,
            { (this::onCachedAdClosed)(it) },
            { continuation.resumeWithResult(it) }
        ))
        val placementId = request.placementId
        adRepositoryFillerService.launch {
            AdRepositoryLogs.logInfo(adRepositoryFillerService.logTag) { fillAdMessage(placementId) }
            adRepositoryFillerService.adService.fillAd(placementId)
            // The launched job ends only once the filler reports idle after fillAd.
            adRepositoryFillerService.awaitIdle()
        }
    }

    companion object {
        private fun describeClose(placementId: String) = "#onClose $placementId"

        private fun describeRequest(request: AdLoadRequest) = "getAd: $request"

        private fun errorMessage(request: AdLoadRequest) = "No ad repository Error: ${request.placementId}"

        private fun closeAdMessage(it: String) = "close ad $it"

        private fun fillAdMessage(it: String) = "fill ad $it"

        /**
         * A null promise from the factory resumes the caller with a NoAd error, and a non-null one
         * resumes it with success.
         */
        private fun SafeContinuation<Either<AdLoadResponse>>.resumeWithResult(response: AdLoadResponse?) {
            if (response != null) {
                resume(response.success())
            } else {
                resume(AdLoadResult.NoAd.error())
            }
        }
    }

    /**
     * A listener that settles one pending getAd and then removes itself from the cache service.
     */
    class AdRepositoryCacheObserver(
        private val adCacheService: AdCacheService,
        private val adPromiseFactory: AdPromiseFactory,
        private val onClosed: (CachedAd) -> Unit,
        private val callback: (AdLoadResponse?) -> Unit
    ) : AdCacheService.Listener {

        override fun onAdded(added: CacheEntry) {
            AdRepositoryLogs.log("") { describeAdded(added) }
            // Unregistering before the callback means this observer handles one addition only, so
            // it resumes its continuation at most once.
            adCacheService.unregister(this)
            // The added entry is only logged. The response is whatever adPromiseFactory builds,
            // and that factory receives onClosed.
            callback(adPromiseFactory.create(onClosed))
        }

        companion object {
            private fun describeAdded(entry: CacheEntry) = "onAdded: cache hit with $entry"
        }

        override fun toString() = "AdRepositoryCacheObserver"
    }
}
