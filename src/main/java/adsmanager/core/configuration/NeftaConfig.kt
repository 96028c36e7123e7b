/*
 * Holds the Nefta SDK settings as one immutable value: on/off switch, app id, optimization mode,
 * insight and Track Release timeouts, and retry delay.
 */
package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding omitted keys yields a disabled SDK with five-second
 * insight, thirty-second release, one-second retry values.
 */
@Serializable
data class NeftaConfig(
    /** Bật/tắt Nefta SDK */
    val enabled: Boolean = false,
    
    /** Nefta App ID */
    val appId: String = "",

    /** Chế độ tối ưu hóa */
    val optimizationType: NeftaOptimizationType = NeftaOptimizationType.NOT_OPTIMIZED,
    
    /** Timeout khi gọi insight API */
    val insightTimeoutMs: Long = 5000L,
    
    /** Timeout toàn bộ cho Track Release. */
    val trackReleaseTimeoutMs: Long = 30000L,
    
    /** Thời gian chờ giữa các lần thử lại */
    val retryDelayMs: Long = 1000L
)
