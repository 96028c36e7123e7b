package adsmanager.core.configuration

import adsmanager.core.api.AdType
import adsmanager.core.api.AdTypeSerializer
import kotlinx.serialization.Serializable

/**
 * Definition of a wild ad unit used by the testing framework.
 *
 * [adType] and [adUnitId] are required. Other fields
 * are simulation/testing controls and are optional with documented defaults:
 * - [isEnabled] - optional, if true fake ad unit is enabled.
 * - [isPlayable] - optional, default false.
 * - [loadDelayMs] - optional, load simulation delay. Default 100 ms, 500 ms when null.
 * - [networkName] - optional, default "testNetwork".
 * - [revenue] - optional, default 0.001 USD.
 * - [shouldDelayLoad] - optional, default true.
 * - [shouldFailLoad] - optional, default false.
 * - [shouldDelayShow] - optional, default true.
 * - [showDelayMs] - optional, default 100 ms.
 * - [shouldFailShow] - optional, default false.
 * - [showDurationMs] - optional, default 500 ms.
 * - [shouldSkipClose] - optional, default false.
 *
 */
@Serializable
data class WildAdUnitConfig(
    val adUnitId: String,
    @Serializable(with = AdTypeSerializer::class)
    val adType: AdType,
    val revenue: Double? = null,

    // Test simulation controls.
    val isEnabled: Boolean? = true,
    val isPlayable: Boolean? = false,
    val networkName: String? = "testNetwork",
    val loadDelayMs: Long? = 100L,
    val shouldDelayLoad: Boolean? = true,
    val shouldFailLoad: Boolean? = false,
    val showDelayMs: Long? = 100L,
    val shouldDelayShow: Boolean? = true,
    val shouldFailShow: Boolean? = false,
    val showDurationMs: Long? = 500L,
    val shouldSkipClose: Boolean? = false
) {
    /**
     * Fields are nullable, so these return non-null values. A missing key takes the constructor
     * default, and an explicit null reaches these fallbacks. The fallbacks match the constructor
     * defaults except where noted below.
     */
    fun isEnabledWithFallback() = isEnabled ?: true
    fun isPlayableWithFallback() = isPlayable ?: false
    /**
     * This fallback differs from the constructor default. A missing loadDelayMs gives 100 ms,
     * while an explicit null gives 500 ms.
     */
    fun loadDelayMsWithFallback() = loadDelayMs ?: 500L
    fun networkNameWithFallback() = networkName ?: "testNetwork"
    /**
     * revenue defaults to null, so both a missing and a null revenue give 0.001.
     */
    fun revenueWithFallback() = revenue ?: 0.001
    fun shouldDelayLoadWithFallback() = shouldDelayLoad ?: true
    fun shouldDelayShowWithFallback() = shouldDelayShow ?: true
    fun shouldFailLoadWithFallback() = shouldFailLoad ?: false
    fun shouldFailShowWithFallback() = shouldFailShow ?: false
    fun shouldSkipCloseWithFallback() = shouldSkipClose ?: false
    fun showDelayMsWithFallback() = showDelayMs ?: 100L
    fun showDurationMsWithFallback() = showDurationMs ?: 500L

}
