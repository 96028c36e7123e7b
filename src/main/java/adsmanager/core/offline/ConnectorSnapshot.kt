package adsmanager.core.offline

/**
 * What the connectors said at one moment. Any of it can be null, which means that value could
 * not be read. Null never counts as off (see [OfflineBypassRule]).
 */
data class ConnectorSnapshot(
        val airplaneMode: Boolean?,
        val wifiEnabled: Boolean?,
        val mobileDataEnabled: Boolean?,
        /** Whether a network is currently active. */
        val hasActiveNetwork: Boolean?
)
