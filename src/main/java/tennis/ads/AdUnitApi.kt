package tennis.ads

/** Marks the SDK calls that speak in ad unit ids rather than placements. */
@MustBeDocumented
annotation class AdUnitApi
