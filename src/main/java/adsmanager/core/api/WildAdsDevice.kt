package adsmanager.core.api

import adsmanager.core.utils.DeviceFormFactor
import android.content.Context

/** Device facts that the SDK offers to the game. */
object WildAdsDevice {
    /** "phone", "tablet", "tv", "foldable", "chromebook" or "unknown". */
    @JvmStatic
    fun formFactor(context: Context): String = DeviceFormFactor.label(context)
}
