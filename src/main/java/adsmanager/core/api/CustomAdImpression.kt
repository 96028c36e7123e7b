package adsmanager.core.api

/**
 * Value object that carries the data of a third-party/custom ad impression.
 *
 * Pass it to [IWildlifeAdsManager.logCustomImpression].
 */
data class CustomAdImpression(
    val source: String,
    val adType: String = "",
    val placement: String = "",
    val providerPlacementId: String = "",
    val isRtb: Boolean = false,
    val revenue: Double? = null,
    val currency: String = DEFAULT_CURRENCY,
    val params: Map<String, String> = emptyMap(),
) {
    /**
     * currency keeps this default even when revenue is null, since the two fields are set
     * independently.
     */
    companion object {
        const val DEFAULT_CURRENCY = "USD"
    }
}
