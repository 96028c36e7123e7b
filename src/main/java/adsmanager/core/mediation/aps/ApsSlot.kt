package adsmanager.core.mediation.aps

/** An APS slot a format bids into: its UUID, creative size (0 by 0 for a display interstitial) and video flag. */
data class ApsSlot(
    val uuid: String,
    val width: Int,
    val height: Int,
    val isVideo: Boolean,
)
