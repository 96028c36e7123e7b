/*
 * Adapts an AdRepositoryService to the AdProvider interface. Events and load requests go straight
 * to the service, each load is logged with its cache type and placement id, and the Either result,
 * error or response, comes back unchanged.
 */
package com.drabenex.xmediator.core.domain.adprovider

import com.drabenex.xmediator.core.domain.adprovider.adrepository.AdRepositoryService
import com.drabenex.xmediator.core.domain.adrepository.entities.AdCacheType
import com.drabenex.xmediator.core.domain.adrepository.entities.AdLoadRequest
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdLoadResponse
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdLoadResult

class AdRepositoryProvider(
    private val adRepositoryService: AdRepositoryService,
    private val adCacheType: AdCacheType,
) : AdProvider {

    /**
     * Events are forwarded here, unlike in ManualLoadAdProvider, which drops them.
     */
    override suspend fun onEvent(name: String) {
        adRepositoryService.onEvent(name)
    }

    override suspend fun load(adLoadRequest: AdLoadRequest): Either<AdLoadResult, AdLoadResponse> {
        AdProviderLogger.log("") { "$adCacheType ad repository load - ${adLoadRequest.placementId}" }
        return adRepositoryService.load(adLoadRequest)
    }
}
