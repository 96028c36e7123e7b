package adsmanager.core.mediation.aps

import adsmanager.core.api.AdType

/**
 * Parameters for one Amazon APS bid. [network] is the [IApsMediationBinding.apsNetwork] of the
 * active mediation binding.
 */
data class ApsBidRequest(
    val adType: AdType,
    val slotUuid: String,
    val width: Int,
    val height: Int,
    val isVideo: Boolean,
    val network: ApsNetwork,
)
