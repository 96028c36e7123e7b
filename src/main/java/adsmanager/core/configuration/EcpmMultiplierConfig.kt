package adsmanager.core.configuration

import adsmanager.core.api.AdNetwork
import kotlinx.serialization.Serializable

/**
 * Score multipliers per ad network and for creative ids.
 *
 * Network keys that resolve to [AdNetwork.UNKNOWN] are ignored.
 *
 * A creative id found in the given set gets [creativeIdsBoostMultiplier]; an id not in the set stays
 * neutral. When the creative id is missing or empty and the set is not empty,
 * [nullCreativeIdsBoostMultiplier] applies.
 */
@Serializable
data class EcpmMultiplierConfig(
    val creativeIdsBoostMultiplier: Double = 1.0,
    val nullCreativeIdsBoostMultiplier: Double = 1.0,
    val networks: Map<String, Double> = emptyMap()
) {
    /**
     * Resolved once on first use. Keys that resolve to UNKNOWN are dropped, and if two keys
     * resolve to the same network, toMap keeps the later entry.
     */
    private val resolvedNetworks: Map<AdNetwork, Double> by lazy {
        networks
            .map { (network, multiplier) -> AdNetwork.fromString(network) to ConfigKt.sanitizeScoreMultiplier(multiplier) }
            .filterNot { (network, _) -> network == AdNetwork.UNKNOWN }
            .toMap()
    }

    /**
     * Networks with no configured multiplier stay neutral at 1.0.
     */
    fun multiplierFor(network: AdNetwork): Double = resolvedNetworks[network] ?: 1.0

    fun networkMultipliers(): Map<AdNetwork, Double> = resolvedNetworks

    fun creativeMultiplierFor(creativeId: String?, creativeIds: Set<String>): Double {
        return when {
            // Null and empty ids are treated alike, and with an empty set the result stays
            // neutral.
            creativeId.isNullOrEmpty() ->
                if (creativeIds.isEmpty()) 1.0 else ConfigKt.sanitizeScoreMultiplier(nullCreativeIdsBoostMultiplier)
            creativeId in creativeIds -> ConfigKt.sanitizeScoreMultiplier(creativeIdsBoostMultiplier)
            else -> 1.0
        }
    }
}
