package adsmanager.core.configuration

/** An interstitial placement that shows by itself after [idleSeconds] without input. */
data class IdlePlacement(val placementId: String, val idleSeconds: Int, val pausesWhileTouching: Boolean)
