/*
 * Serializable settings: the guard is off by default, while its three options default to on.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

@Serializable
data class StoreReviewGuardConfig(
    val enabled: Boolean = false,
    val swapFromRvToInt: Boolean = true,
    val swapFromIntToRv: Boolean = true,
    val backToBackAds: Boolean = true,

)
