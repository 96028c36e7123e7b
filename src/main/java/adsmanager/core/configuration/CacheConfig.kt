/*
 * Holds cache and retry tuning values as one immutable serializable record, with every field
 * defaulted so an empty configuration is still complete.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Since every property has a default, kotlinx.serialization fills any field missing from the input
 * with that default, and memoryLimits falls back to a new MemoryLimitsConfig.
 */
@Serializable
data class CacheConfig(
    val autoCacheVideoAds: Boolean = true,
    val autoCacheBanner: Boolean = true,
    val phasedInitialLoad: Boolean = true,
    val retryBaseDelayMs: Long = 1_000L,
    val retryMaxDelayMs: Long = 32_000L,
    val retryShortDelayMs: Long = 500L,
    val hybridImmediateRetryWindow: Int = 10,
    val hybridFixedRetryDelayMs: Long = -1L,
    val hybridNetworkErrorSkipsFixedDelay: Boolean = false,
    val hybridRetryBaseDelayMs: Long = 5_000L,
    val hybridRetryMaxDelayMs: Long = 60_000L,
    val serialInitialLoadCount: Int = 1,
    val maxParallelLoads: Int = 2,
    val foregroundBackoffResetMs: Long = 60_000L,
    val memoryLimits: MemoryLimitsConfig = MemoryLimitsConfig(),
)
