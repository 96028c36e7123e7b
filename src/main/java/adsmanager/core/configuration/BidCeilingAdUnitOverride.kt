/*
 * Holds optional per-ad-unit bid ceiling settings, where null means "inherit", and merges them
 * onto a base BidCeilingConfig.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class BidCeilingAdUnitOverride(
    val enabled: Boolean? = null,
    val algorithm: BidCeilingAlgorithm? = null,
    val baseEcpm: BidCeilingBaseEcpm? = null,
    val multiplier: Double? = null,
    val fixedValue: Double? = null,
) {
    /**
     * Each non-null field here wins, otherwise the base value is kept: multiplier 1.5 over base
     * 2.0 gives 1.5, while a null algorithm keeps the base algorithm.
     */
    fun toConfig(config: BidCeilingConfig): BidCeilingConfig {
        return BidCeilingConfig(
            enabled = this.enabled ?: config.enabled,
            algorithm = this.algorithm ?: config.algorithm,
            baseEcpm = this.baseEcpm ?: config.baseEcpm,
            multiplier = this.multiplier ?: config.multiplier,
            fixedValue = this.fixedValue ?: config.fixedValue,
        )
    }
}
