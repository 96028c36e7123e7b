package adsmanager.core.api

/** Hears each change of the offline bypass status. */
fun interface IOfflineBypassListener {
    fun onOfflineBypassChanged(status: OfflineBypassStatus)
}
