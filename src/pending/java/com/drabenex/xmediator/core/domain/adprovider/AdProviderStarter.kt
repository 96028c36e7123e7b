/*
 * Starts the ad repository: after logging, it reads the ad configuration from the shared SDK
 * settings and passes it to AdRepositoryStarter.
 */
package com.drabenex.xmediator.core.domain.adprovider

import com.drabenex.xmediator.core.domain.adprovider.adrepository.AdRepositoryStarter
import com.drabenex.xmediator.core.domain.initialization.InitContext
import com.drabenex.xmediator.core.infrastructure.repositories.SdkSettingsRepository

class AdProviderStarter(
    private val adRepositoryStarter: AdRepositoryStarter
) {

    /**
     * Read once when the starter is built, so start uses that instance on each call.
     */
    private val sessionParamsRepository: InitContext = SdkSettingsRepository.instance

    suspend fun start() {
        AdProviderLogger.log("") { "Starting ad provider" }
        sessionParamsRepository.getAdConfig().let { adRepositoryStarter.start(it) }
    }

}
