package adsmanager.core.internal

import adsmanager.core.api.AdType

/** One step of an ad unit's load (requested, loaded, failed, held, retry, expired reload...), for the debug timeline. */
data class LoadEvent(val adType: AdType, val adUnitId: String, val kind: String, val details: String? = null)
