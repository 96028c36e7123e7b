package adsmanager.core.api

/** Where a hosted banner goes, in pixels inside the activity's content view. */
data class HostedBannerFrame(val x: Int, val y: Int, val width: Int, val height: Int)
