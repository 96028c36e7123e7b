package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Configuration for the bid ceiling system.
 *
 * @property enabled Whether bid ceiling filtering is active
 * @property algorithm The algorithm to use for calculating the ceiling
 * @property baseEcpm Which cached ad's eCPM the calculation is based on
 * @property multiplier Multiplier for MULTIPLIER algorithm
 * @property fixedValue Fixed ceiling value
 * @property adUnits Per-ad unit overrides
 */
@Serializable
data class BidCeilingConfig(
    val enabled: Boolean = false,
    val algorithm: BidCeilingAlgorithm = BidCeilingAlgorithm.MULTIPLIER,
    val baseEcpm: BidCeilingBaseEcpm = BidCeilingBaseEcpm.FIRST_CACHED,
    val multiplier: Double = 2.0,
    val fixedValue: Double = 0.0,
    val adUnits: Map<String, BidCeilingAdUnitOverride> = emptyMap()
)
