package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * One mediation ad unit as configured: its id, whether it is used, whether the bid floor applies to it, and the MAX
 * switches that turn off MAX's own retries and back-to-back loads for it.
 */
@Serializable
data class AdUnitConfig(
    val adUnitId: String = "",
    val isEnabled: Boolean = true,
    val isEnabledWithBidFloor: Boolean = true,
    val disableMaxAutoRetries: Boolean = false,
    val disableMaxB2bLoad: Boolean = false,
)
