package adsmanager.core.configuration

import adsmanager.core.api.IWildAdsMetadata

/**
 * Unified interface for configuration initialization and fetching.
 */
internal interface IConfigurationManager {
    /**
     * Initializes the configuration manager.
     */
    suspend fun initialize(
        appId: String,
        appVersion: String,
        deviceId: String,
        adapterClasses: List<Class<*>> = emptyList()
    )

    /**
     * Sets the metadata.
     */
    fun setMetadata(metadata: IWildAdsMetadata)

    /**
     * Sets additional configuration parameters.
     */
    fun setConfigParams(params: Map<String, String>)

    /**
     * Updates the player ID.
     */
    fun updatePlayerId(playerId: String)

    /**
     * Fetches and returns a specific configuration section.
     */
    suspend fun <T> fetchConfig(type: Class<T>): T

    /**
     * Returns the cached configuration section, or null if there is none.
     */
    suspend fun <T> getCachedConfig(type: Class<T>): T?
}
