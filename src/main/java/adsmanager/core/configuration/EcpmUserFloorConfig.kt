/*
 * Serializable eCPM user floor settings; every field has a default, so absent keys still decode.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class EcpmUserFloorConfig(
    val enabled: Boolean = false,
    val percentile: Int = 0,
    val listSize: Int = 30,
    val minHistory: Int = 5,
    val minShowPercentage: Int = 0,
)
