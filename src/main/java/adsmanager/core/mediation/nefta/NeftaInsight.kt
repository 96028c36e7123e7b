package adsmanager.core.mediation.nefta

/** A Nefta insight carrying a floor price. */
data class NeftaInsight(val floorPrice: Double)
