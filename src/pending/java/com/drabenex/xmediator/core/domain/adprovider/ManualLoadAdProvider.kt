/*
 * Adapts a WaterfallAdPlacementResolver to AdProvider: each load is logged with its cache type and
 * placement id, then handed to the resolver, whose Either result comes back unchanged.
 */
package com.drabenex.xmediator.core.domain.adprovider

import com.drabenex.xmediator.core.domain.adprovider.waterfall.WaterfallAdPlacementResolver
import com.drabenex.xmediator.core.domain.adrepository.entities.AdCacheType
import com.drabenex.xmediator.core.domain.adrepository.entities.AdLoadRequest
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdLoadResponse
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdLoadResult

class ManualLoadAdProvider(
    private val adPlacementResolver: WaterfallAdPlacementResolver,
    private val adCacheType: AdCacheType,
) : AdProvider {

    /**
     * Event names passed to this provider are dropped.
     */
    override suspend fun onEvent(name: String) {}

    override suspend fun load(adLoadRequest: AdLoadRequest): Either<AdLoadResult, AdLoadResponse> {
        AdProviderLogger.log("") { "$adCacheType ad manual load - ${adLoadRequest.placementId}" }
        return adPlacementResolver.load(adLoadRequest)
    }
}
