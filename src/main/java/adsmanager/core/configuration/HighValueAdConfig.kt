/*
 * Serializable minimum USD revenue for treating an ad as high-value.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class HighValueAdConfig(
    val minRevenueUsd: Double = DEFAULT_MIN_REVENUE_USD
) {
    /**
     * NaN, infinite, zero or negative settings fall back to 1.0.
     */
    val effectiveMinRevenueUsd: Double
        get() = minRevenueUsd
            .takeIf { it.isFinite() && it > 0.0 }
            ?: DEFAULT_MIN_REVENUE_USD

    companion object {
        const val DEFAULT_MIN_REVENUE_USD = 1.0
    }
}
