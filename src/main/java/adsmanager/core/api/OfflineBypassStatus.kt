package adsmanager.core.api

/**
 * Snapshot of offline bypass state known by the SDK.
 */
public data class OfflineBypassStatus(
  val isBypassing: Boolean,
  val airplaneMode: Boolean,
  val wifiEnabled: Boolean,
  val mobileDataEnabled: Boolean,
  val hasActiveNetwork: Boolean,
  val trigger: String,
)
