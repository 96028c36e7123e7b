/*
 * Each fetch asks /v1/config with the client id and, once setPlayerId has run, the player id
 * (getJson leaves a null one out of the query). Only a fetch whose answer parses replaces what
 * getCachedConfig returns.
 */
package com.beltatia.ageassurance

/** Fetches the client's age assurance configuration for the player from the config server, and keeps the last one. */
class ConfigurationManager(
    private val clientId: String,
    private val environment: PlatformEnvironment
) : IConfigurationManager {
    @Volatile
    private var playerId: String? = null

    @Volatile
    private var cachedConfig: AgeAssuranceConfig? = null

    override suspend fun fetchConfiguration(): AgeAssuranceConfig {
        val config = try {
            AgeAssuranceConfig.fromJson(
                AgeAssuranceServer.getJson(environment, "/v1/config", mapOf("clientId" to clientId, "playerId" to playerId))
            )
        } catch (e: Exception) {
            // HTTP, network and JSON failures all end up here as a ConfigurationException, so the
            // configuration cached before stays in place.
            throw ConfigurationException("Failed to fetch the age assurance configuration: ${e.message}", e)
        }
        cachedConfig = config
        return config
    }

    override fun setPlayerId(playerId: String) {
        this.playerId = playerId
    }

    override fun getCachedConfig(): AgeAssuranceConfig? = cachedConfig
}
