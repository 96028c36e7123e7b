package adsmanager.core.mediation.aps

/** APS bid result. A failed bid yields `isSuccess == false`. */
public data class ApsBid(
    public val slotUuid: String,
    public val format: ApsFormat,
    public val isSuccess: Boolean,
    public val response: Any? = null,
    public val error: Any? = null,
    public val errorDescription: String? = null,
    public val displayCustomParams: Map<String, List<String>> = emptyMap(),
    public val videoCustomParams: Map<String, String> = emptyMap(),
    public val pricePoint: String? = null,
    public val mediationHints: Map<String, String> = emptyMap(),
    public val amznSlots: String? = null,
)
