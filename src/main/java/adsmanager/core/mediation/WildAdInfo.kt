package adsmanager.core.mediation

import adsmanager.core.api.AdNetwork
import adsmanager.core.api.AdType
import adsmanager.core.configuration.MediationId

/**
 * What the SDK knows about one loaded or shown ad: who served it, for how much, and under which
 * floors it was loaded. Every field has a default, so a slim record can carry only what is known.
 *
 * @property precision the mediation's revenue precision label (e.g. "exact", "estimated").
 * @property reportedAdType the ad type reported to analytics; the requested type unless a
 * placement of another type showed it.
 * Java callers use the overloads that [JvmOverloads] gives (leading arguments, the rest defaulted).
 * @property servedAdType the format that the network actually served, when it says so.
 */
data class WildAdInfo @JvmOverloads constructor(
    val mediationId: MediationId = MediationId.NONE,
    val adNetworkName: String = "",
    val adNetwork: AdNetwork = AdNetwork.UNKNOWN,
    val revenue: Double = 0.0,
    val precision: String = "",
    val adUnitId: String = "",
    val internalParams: Map<String, String> = emptyMap(),
    val adType: AdType = AdType.INTERSTITIAL,
    val creativeId: String = "",
    val analyticsParams: Map<String, String> = emptyMap(),
    val reportedAdType: AdType = adType,
    val servedAdType: AdType? = null,
    val bidFloor: Double? = null,
    val ecpmBase: Double? = null,
    val networkPlacement: String? = null,
    val requestLatencyMs: Long? = null,
    val timeToLiveMs: Long? = null,
    val bidFloorHistory: List<Double>? = null,
    val dspName: String? = null,
) {
    /** The ceiling this ad was loaded under; set once the ad is cached. */
    var bidCeiling: Double? = null

    /** The cache attempt that loaded this ad. */
    var cacheAttemptId: String? = null

    /** When the cache took this ad, on the cache controller's clock. */
    var cachedAtMs: Long? = null

    /** Revenue per thousand impressions. */
    val ecpm: Double get() = revenue * 1000.0
}
