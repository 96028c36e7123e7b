package adsmanager.core.mediation.nefta

/** One insight request: the insight (null on a timeout or none), how it was classed and how long it took. */
internal data class NeftaInsightCheck(
    val insight: NeftaInsight?,
    val result: NeftaInsightResult,
    val latencyMs: Long,
)
