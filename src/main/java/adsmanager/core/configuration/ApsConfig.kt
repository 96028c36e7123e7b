/*
 * Holds APS ad settings as one serializable value: an on/off switch, an app key, slot UUIDs per ad
 * format, and test, logging and geolocation flags.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a key gives false, an empty app key
 * or a null slot UUID.
 */
@Serializable
data class ApsConfig(
    val enabled: Boolean = false,
    val appKey: String = "",
    val bannerSlotUuid: String? = null,
    val leaderSlotUuid: String? = null,
    val interstitialSlotUuid: String? = null,
    val interstitialIsVideo: Boolean = false,
    val rewardedSlotUuid: String? = null,
    val testMode: Boolean = false,
    val loggingMode: Boolean = false,
    val useGeoLocation: Boolean = false,
)
