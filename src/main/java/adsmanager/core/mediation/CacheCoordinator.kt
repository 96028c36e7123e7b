package adsmanager.core.mediation

import adsmanager.core.internal.LoadTrigger

/**
 * Receives load triggers, unit registration and show completion; only snapshots and onShowRefused
 * have a default implementation.
 */
interface CacheCoordinator {

    fun snapshots(): List<AdUnitLoadStateSnapshot> = emptyList()

    fun onAdShowFinished(adUnitId: String, trigger: LoadTrigger)

    /** A shown creative was refused on [adUnitId]; nothing by default. */
    fun onShowRefused(adUnitId: String) {}

    fun onStop()

    fun onTrigger(trigger: LoadTrigger)

    fun onUnitRegistered(ad: IWildFullScreenAd)

    suspend fun requestUnit(adUnitId: String, trigger: LoadTrigger)
}
