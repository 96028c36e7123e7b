package adsmanager.core.mediation.strategies

/** A banner revenue sample. [rawSeconds] is the raw time delta of the sample. */
data class BannerStamp(val revenue: Double, val rawSeconds: Double)
