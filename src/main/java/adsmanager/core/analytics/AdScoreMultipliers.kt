package adsmanager.core.analytics

/** The multipliers that score an ad: its creative's, its network's, and their product. */
data class AdScoreMultipliers(val creative: Double, val adNet: Double, val ecpm: Double)
