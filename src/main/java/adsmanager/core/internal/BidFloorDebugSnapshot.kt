package adsmanager.core.internal

/** The bid floor calculator's state for the debug panel: the region, and one row per ad type. */
data class BidFloorDebugSnapshot(
    val region: String?,
    val previousSessionAnyType: Double,
    val rows: Map<adsmanager.core.api.AdType, BidFloorAdTypeDebug>,
)

/** One ad type's bid floor settings, eCPM aggregates and resolved base eCPM. */
data class BidFloorAdTypeDebug(
    val enabled: Boolean,
    val overridden: Boolean,
    val baseEcpmCalculation: String,
    val algorithm: String,
    val previousSessionFallback: String,
    val previousSessionMultiplier: Double,
    val staticFallbackEnabled: Boolean,
    val lastShown: Double,
    val shownCount: Int,
    val meanShown: Double,
    val lastCached: Double,
    val cachedCount: Int,
    val meanCached: Double,
    val previousSessionShown: Double,
    val previousSessionCached: Double,
    val effectiveBaseEcpm: Double,
)
