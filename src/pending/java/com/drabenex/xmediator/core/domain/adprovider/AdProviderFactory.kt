/*
 * Picks the AdProvider used for a cache type and placement. Feature toggles and a per-placement
 * enabled check decide between a repository-backed provider, one from the manual factory and a
 * provider that refuses every load.
 */
package com.drabenex.xmediator.core.domain.adprovider

import com.drabenex.xmediator.core.domain.adprovider.adrepository.AdRepositoryServiceFactory
import com.drabenex.xmediator.core.domain.adprovider.manual.ManualAdProviderFactory
import com.drabenex.xmediator.core.domain.adrepository.AdRepositoryEnabledCheck
import com.drabenex.xmediator.core.domain.adrepository.entities.AdCacheType
import com.drabenex.xmediator.core.domain.adrepository.entities.AdLoadRequest
import com.drabenex.xmediator.core.domain.adrepository.entities.toAdType
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdLoadResponse
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdLoadResult
import com.drabenex.xmediator.core.infrastructure.repositories.SdkSettingsRepository
import com.drabenex.xmediator.core.utils.XMediatorToggles

class AdProviderFactory(
    private val adRepositoryServiceFactory: AdRepositoryServiceFactory,
    private val adPlacementResolverFactory: ManualAdProviderFactory
) {

    /**
     * Checks run in order, for example: refactor toggle off gives DisabledAdProvider; on, with a
     * banner type and the repository-banner toggle off, gives the manual provider whatever the
     * placement check says; any other case asks the placement check.
     */
    fun createAdProvider(adCacheType: AdCacheType, placementId: String): AdProvider =
        if (XMediatorToggles.adProviderRefactor) {
            if (adCacheType.toAdType() == AdType.BANNER && !XMediatorToggles.adRepositoryBannerEnabled) {
                adPlacementResolverFactory.create(adCacheType)
            } else {
                // The let block yields the AdRepositoryEnabledCheck result for this placement;
                // true selects the repository provider, false the manual factory.
                if (SdkSettingsRepository.instance.let {
                        AdRepositoryEnabledCheck(adCacheType).isEnabled(
                            placementId
                        )
                    }
                ) adRepositoryProvider(adCacheType) else adPlacementResolverFactory.create(
                    adCacheType
                )
            }
        } else DisabledAdProvider()

    /**
     * Builds a new repository service for the cache type on each call and pairs it with that type
     * for logging.
     */
    private fun adRepositoryProvider(adCacheType: AdCacheType): AdProvider =
        AdRepositoryProvider(adRepositoryServiceFactory.create(adCacheType), adCacheType)

    /**
     * Used when the refactor toggle is off: events are ignored and each load returns an Error
     * holding AdLoadResult.Disabled, so callers get a failure instead of an ad.
     */
    inner class DisabledAdProvider : AdProvider {
        override suspend fun onEvent(name: String) {}

        override suspend fun load(adLoadRequest: AdLoadRequest): Either<AdLoadResult, AdLoadResponse> =
            Either.Error(AdLoadResult.Disabled)
    }
}
